package psi.bioreactor.core.communication.dispatch;

import java.util.EventListener;

/**
 * Generic add, remove and clear operations for one kind of event listener.
 */
public interface ListenerRegistry<T extends EventListener> {

    void addListener(T listener);

    void removeListener(T listener);

    void removeAllListeners();
}
