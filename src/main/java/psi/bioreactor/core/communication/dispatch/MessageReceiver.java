/*
 * Queues incoming messages and hands them to registered message listeners on a worker thread of
 * its own. receivedMessage runs on the delivering thread: it sets the receive time, informs the
 * pinger and offers the message to a bounded queue. run polls that queue, passes each message to
 * the matcher, then calls every interested listener. startup creates the thread, and shutdown only
 * sets STOP_PENDING, which the loop notices within about half a second. waitProcessed lets other
 * threads block until the worker has finished a given message.
 */
package psi.bioreactor.core.communication.dispatch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.message.MessageListenerRegistry;
import psi.bioreactor.core.communication.message.OutgoingMessage;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.IWatchDog;

/**
 *
 * @param <T>
 */
public class MessageReceiver<T extends IncomingMessage> implements Runnable, MessageListenerRegistry<T>, Receiver<T>,
        psi.bioreactor.core.module.Module {

    private static final Logger logger = Logger.getLogger(MessageReceiver.class.getName());
    /**
     * Default queue bound, also used when the constructor gets a capacity of zero or less.
     */
    private static final int QUEUE_CAPACITY = 128;
    /**
     * How long a producer waits for queue space before the message is dropped with a log line.
     */
    private static final int OFFER_TIMEOUT_MS = 50;
    private volatile ModuleState state;
    private volatile Thread thread;
    private final BlockingQueue<T> incomingQueue;
    private final String key;
    private final Pinger<?> pinger;
    private final MessageMatcher matcher;
    private final IWatchDog watchDog;
    /**
     * Messages the worker is handling at the moment. The set is created on the first polled
     * message, so waitProcessed returns at once before then. It is wrapped as synchronized because
     * the worker adds and removes entries while waiters read it.
     */
    private volatile Set<IncomingMessage> processing;

    private final EventListenerList listeners;

    /**
     *
     * @param key
     * @param watchDog
     */
    public MessageReceiver(String key, IWatchDog watchDog) {
        // No matcher and no pinger: messages are only queued and passed to listeners.
        this(key, null, null, watchDog);
    }

    public MessageReceiver(String key, MessageMatcher matcher,
            Pinger<?> pinger, IWatchDog watchDog) {
        this(key, matcher, pinger, watchDog, QUEUE_CAPACITY);
    }

    public MessageReceiver(String key, MessageMatcher matcher, Pinger<?> pinger,
            IWatchDog watchDog, int queueCapacity) {
        // The rcv- prefixed key also names the worker thread and the watchdog registration.
        this.key = "rcv-" + Utilities.shortConnId(key);
        // Example: a capacity of 0 or -5 gives a 128-slot queue; a capacity of 16 gives 16.
        this.incomingQueue = new LinkedBlockingQueue<>(queueCapacity > 0 ? queueCapacity : QUEUE_CAPACITY);
        this.listeners = new EventListenerList();
        this.pinger = pinger;
        this.matcher = matcher;
        this.watchDog = watchDog;
        this.state = ModuleState.CREATED;
    }

    @Override
    public ModuleState state() {
        return state;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public void addMessageListener(final MessageListener<T> listener) {
        listeners.add(MessageListener.class, listener);
    }

    @Override
    public void removeMessageListener(final MessageListener<T> listener) {
        listeners.remove(MessageListener.class, listener);
    }

    @Override
    public void removeAllMessageListeners() {
        // Removes entries while looping over a snapshot array, so the removals do not disturb the
        // loop.
        MessageListener<?>[] allListeners = listeners.getListeners(MessageListener.class);
        for (MessageListener<?> listener : allListeners) {
            listeners.remove(MessageListener.class, listener);
        }
    }

    /**
     * Asks each listener whether it wants the message and delivers only when it does. An exception
     * from either call is logged and rethrown, which skips the remaining listeners; run catches it
     * and moves on to the next message.
     */
    private void notifyChanged(final T in) {
        MessageListener<T>[] listenersA = listeners.getListeners(MessageListener.class);
        for (MessageListener<T> listener : listenersA) {
            boolean interested = false;
            try {
                interested = listener.interested(in);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Error inspecting incoming message", e);
                throw e;
            }
            if (interested) {
                try {
                    listener.receivedMessage(in);
                } catch(Exception e) {
                    logger.log(Level.SEVERE, "Error processing incoming message", e);
                    throw e;
                }
            }
        }
    }

    /**
     *
     * @param connId
     * @param in
     */
    @Override
    public void receivedMessage(final Object connId, final T in) {
        // The time is set before the state check, so even a discarded message carries it.
        in.setReceivedTimeMs(System.currentTimeMillis());
        // Messages that arrive while stopping or stopped are discarded. In CREATED or
        // START_PENDING they are still queued and wait for the worker.
        if (state == ModuleState.STOPPED || state == ModuleState.STOP_PENDING) {
            logger.severe("Received message in state=" + state);
            // ignore message
        } else {
            // Lost responses are built locally, so they do not update the pinger's last-received
            // time.
            if (pinger != null && !in.isLostResponse()) {
                pinger.receivedMessage(in);
            }
            try {
                // A full queue blocks the caller for up to 50 ms; if there is still no room, the
                // message is lost.
                if (!this.incomingQueue.offer(in, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    logger.severe("Incoming message dropped (queue full): op=" + in.getOperation());
                }
            } catch (InterruptedException ex) {
                logger.log(Level.SEVERE, "Interrupted", ex);
                // An interrupt while waiting for space asks the worker to stop, as shutdown does,
                // and the message is not queued.
                this.state = ModuleState.STOP_PENDING;
                return;
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Message added: op=" + in.getOperation());
            }
        }
    }

    /**
     * Start message processing.
     */
    @Override
    public void startup() throws ModuleException {
        // Waits until a previous receiver thread that is still stopping has finished.
        if (state == ModuleState.STOP_PENDING) {
            // On a first start the state is CREATED, so no join is attempted on the still-null
            // thread.
            Utilities.joinThread(thread);
        }
        // START_PENDING is set before the thread starts, so run can tell a shutdown made in
        // between apart from a normal start.
        state = ModuleState.START_PENDING;
        thread = new Thread(this, getKey());
        thread.start();
    }

    /**
     * Stop message processing.
     *
     * @throws ModuleException
     */
    @Override
    public void shutdown() throws ModuleException {
        synchronized (this) {
            // Only changes the state, under the same lock run uses for its first state check. The
            // worker sees it on its next pass, then clears the queue, discarding any messages
            // still waiting, and sets STOPPED.
            state = ModuleState.STOP_PENDING;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Thread stop request: " + key);
        }
    }

    /**
     * Processes incoming messages until shutdown is requested.
     */
    @Override
    public void run() {

        // Locked together with shutdown, so a stop request can never be overwritten by STARTED.
        synchronized (this) {
            // A shutdown requested before this point is kept.
            if (state != ModuleState.STOP_PENDING) {
                state = ModuleState.STARTED;
            }
        }
        logger.info("Thread started");
        if (watchDog != null) {
            // Registered under the receiver key with a 10000 argument. The poll timeout ensures
            // alive is then reported at least about every 500 ms.
            watchDog.register(getKey(), 10000);
        }

        while (state == ModuleState.STARTED) {
            if (watchDog != null) {
                watchDog.alive(getKey());
            }

            // Interruption
            if (Thread.currentThread().isInterrupted()) {
                // The state change ends the loop after this pass; the poll below would also throw
                // at once and break out.
                logger.log(Level.SEVERE, "Thread interrupt requested");
                state = ModuleState.STOP_PENDING;
            }

            T in = null;
            try {
                // Poll with a timeout so that state changes are noticed.
                in = this.incomingQueue.poll(500, TimeUnit.MILLISECONDS);
                if (in == null) {
                    // continue still runs the finally block, which ignores a null message.
                    continue;
                }

                if (processing == null) {
                    processing = Collections.synchronizedSet(new HashSet<IncomingMessage>());
                }
                // Added before matching and listeners run, so waitProcessed blocks for the whole
                // handling.
                processing.add(in);
                if (matcher != null && !in.isLostResponse()) {
                    // Lost responses skip matching; the outgoing message that matchResponse
                    // returns is not used here.
                    matcher.matchResponse(in);
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, getKey() + ": message popped seq= op=" + in.getOperation() + " qsize=" + this.incomingQueue.size());
                }
                notifyChanged(in);

            } catch (InterruptedException ex) {
                logger.log(Level.SEVERE, "Interrupted");
                // An interrupt leaves the loop at once, without setting STOP_PENDING; the cleanup
                // below still runs.
                break;
            } catch (Exception ex) {
                // Other exceptions, including those rethrown from listeners, are logged and the
                // loop keeps going.
                logger.log(Level.SEVERE, "Unexpected exception", ex);
            } finally {
                // Runs on every path, so waiters are released even when a listener failed.
                notifyProcessed(in);
            }
        }
        if (watchDog != null) {
            watchDog.unregister(getKey());
        }

        // Safe cleanup
        this.incomingQueue.clear();

        // STOPPED, not STOP_PENDING, so a later startup does not join this finished thread.
        this.state = ModuleState.STOPPED;
        logger.log(Level.INFO, "Thread stopped");
    }

    private void notifyProcessed(IncomingMessage in) {
        if (in != null) {
            // Removing and notifying under the message's own monitor pairs with the check-and-wait
            // in waitProcessed, so a waiter cannot miss the removal.
            synchronized (in) {
                processing.remove(in);
                in.notify();
            }
        }
    }

    public void waitProcessed(IncomingMessage in) throws InterruptedException {
        if (in != null) {
            synchronized (in) {
                // Returns at once for a message still in the queue or already finished; only one
                // that is being handled blocks. The 50 ms timed wait rechecks the set even without
                // a notify.
                while (processing != null && processing.contains(in)) {
                    in.wait(50);
                }
            }
        }
    }

    /**
     *
     * @param connId
     * @param out
     * @return the lost response message, or null if none was created
     * @throws InterruptedException
     */
    public T lostResponseAsync(Object connId, OutgoingMessage out) throws InterruptedException {
        // createLostResponse builds the reply; null means nothing is queued. Unlike
        // receivedMessage, there is no state check, no receive time and no pinger update.
        T in = (T) out.createLostResponse(connId);
        if (in != null) {
            if (!this.incomingQueue.offer(in, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                logger.severe("The receiver incoming queue is full when inserting lost response");
            }
        }
        // The message is returned even when the full queue dropped it.
        return in;
    }
}
