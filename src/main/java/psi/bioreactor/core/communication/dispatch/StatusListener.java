/*
 * Callback for status events; it extends EventListener, so EventListenerList can hold it.
 */
package psi.bioreactor.core.communication.dispatch;

import java.util.EventListener;

public interface StatusListener extends EventListener {

    void statusChanged(StatusEvent evt);
}
