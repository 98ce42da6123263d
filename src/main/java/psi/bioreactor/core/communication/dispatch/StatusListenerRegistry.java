/*
 * Keeps status listeners in a Swing EventListenerList and sends each event to all of them. When
 * useEDT is true, notifications from other threads are posted to the AWT event dispatch thread;
 * otherwise they run on the caller's thread.
 */
package psi.bioreactor.core.communication.dispatch;

import java.awt.EventQueue;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

public class StatusListenerRegistry extends EventListenerList implements ListenerRegistry<StatusListener> {

    private final static Logger logger = Logger.getLogger(StatusListenerRegistry.class.getName());
    final boolean useEDT;

    public StatusListenerRegistry() {
        this(false);
    }

    public StatusListenerRegistry(boolean useEDT) {
        this.useEDT = useEDT;
    }

    private void runNotifyChanged(StatusEvent evt, StatusListener[] listeners) {
        for (StatusListener listener : listeners) {
            listener.statusChanged(evt);
        }
    }

    public void notifyChanged(final StatusEvent evt) {
        // A snapshot is taken first, so listeners added or removed during delivery do not affect
        // this event. Deferred delivery uses the same snapshot.
        final StatusListener[] listeners = this.getListeners(StatusListener.class);

        if (listeners.length > 0) {
            // With useEDT, a call already on the event thread delivers at once. From any other
            // thread, invokeLater returns immediately and the caller does not wait for the
            // listeners.
            if (!useEDT || EventQueue.isDispatchThread()) {
                runNotifyChanged(evt, listeners);
            } else {
                Runnable runnable = () -> {
                    runNotifyChanged(evt, listeners);
                };
                EventQueue.invokeLater(runnable);
            }
        }
    }

    /**
     * Register a status listener.
     *
     * @param listener
     */
    @Override
    public void addListener(StatusListener listener) {
        add(StatusListener.class, listener);
    }

    @Override
    public void removeListener(StatusListener listener) {
        remove(StatusListener.class, listener);
    }

    @Override
    public synchronized void removeAllListeners() {
        StatusListener[] allListeners = getListeners(StatusListener.class);
        for (StatusListener listener : allListeners) {
            remove(StatusListener.class, listener);
        }
    }
}
