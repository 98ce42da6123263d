/*
 * Routes messages between a transport, a message sender and a message receiver, and tracks whether
 * the transport is connected. Subclasses must call initialize first. It registers this object as
 * the transport's processor factory and attaches a status listener to the transport. It also puts
 * the three parts in a module container, and state, startup and shutdown all delegate to that
 * container. Sends reach the sender only while connected; otherwise the connection id is stored on
 * the message, and a plain send also queues a lost response on the receiver. Incoming messages get
 * their connection id and go first to the sender, then to the receiver.
 */
package psi.bioreactor.core.communication.dispatch;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.message.MessageProcessorFactory;
import psi.bioreactor.core.communication.message.OutgoingMessage;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.module.ModuleContainer;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.utils.Utilities;

public abstract class DispatcherBase<T extends IncomingMessage, O extends OutgoingMessage> implements
        MessageProcessorFactory, Dispatcher<T, O> {

    private final static Logger logger = Logger.getLogger(DispatcherBase.class.getName());
    private Transport transport;
    private MessageSender<O> sender;
    private MessageReceiver<T> receiver;
    private ModuleContainer<psi.bioreactor.core.module.Module> modules;
    private StatusListenerRegistry statusListeners;
    private TransportStatusListener transportStatusListener;

    /**
     * Must run before any other method, since every field used elsewhere is set only here; a call
     * made earlier fails on a null field.
     */
    protected final void initialize(Transport transportP, MessageSender<O> senderP, MessageReceiver<T> receiverP) {

        transport = transportP;
        sender = senderP;
        receiver = receiverP;

        statusListeners = new StatusListenerRegistry();

        transport.setMessageProcessorFactory(this);
        // Until this listener sees a CONNECTED or HANDSHAKED event, isConnected reports false and
        // the single-connection sends are not passed to the sender.
        transportStatusListener = new TransportStatusListener();
        transport.addListener(transportStatusListener);

        modules = new ModuleContainer<>(transport, sender, receiver);
    }

    @Override
    public ModuleState state() {
        return modules.state();
    }

    @Override
    public void startup() throws ModuleException {
        logger.info("Dispatcher startup: " + getKey() + "...");
        modules.startup();
    }

    @Override
    public void shutdown() throws ModuleException {
        logger.info("Dispatcher shutdown: " + getKey() + "...");
        modules.shutdown();
    }

    @Override
    public void connect() throws ModuleException {
        logger.info("Dispatcher connect: " + getKey() + "...");
        transport.connect();
    }

    @Override
    public void disconnect() throws ModuleException {
        logger.info("Dispatcher disconnect: " + getKey() + "...");
        transport.disconnect();
    }

    /**
     * @return the connected
     */
    @Override
    public boolean isConnected() {
        // Reflects the last status event the listener handled, not a live check of the transport.
        return transportStatusListener.isConnected();
    }

    /**
     * @param connId
     * @param pauseUntil
     */
    public void busy(Object connId, long pauseUntil) {
        sender.busy(connId, pauseUntil);
    }

    /**
     * @param connId
     */
    public void ready(Object connId) {
        sender.ready(connId);
    }

    @Override
    public boolean isAsync() {
        return sender.isAsync();
    }

    /**
     * @param async the async to set
     */
    @Override
    public boolean setAsync(boolean async) {
        return sender.setAsync(async);
    }

    /**
     * Common guard for every send. A null message is logged as severe and rejected, so the caller
     * returns without sending. Otherwise the message is logged at FINE level, marked "to all" for
     * broadcasts, and accepted.
     */
    private boolean prepareSendMessage(OutgoingMessage message, boolean toAll) {
        if (message == null) {
            logger.severe(getKey() + " sending NULL message!");
            return false;
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine(getKey() + " sending message " + (toAll ? "to all: " : ": ") + message);
        }
        return true;
    }

    /**
     * @param connId
     * @param message
     * @return the incoming message corresponding to the specified outgoing message.
     */
    @Override
    public T sendMessageSync(Object connId, O message) {
        if (!prepareSendMessage(message, false)) {
            return null;
        }
        // While disconnected, the message is not sent: it only keeps the target connection id and
        // the caller gets null. Unlike sendMessage, no lost response is queued.
        if (!transportStatusListener.isConnected()) {
            message.setConnId(connId); // connection required: set connection id
            return null;
        }
        // Unchecked cast: the sender returns a plain IncomingMessage, which is taken to be this
        // dispatcher's incoming type.
        T msg = (T) sender.sendMessageSync(connId, message);
        return msg;
    }

    /**
     *
     * @param connId
     * @param message
     */
    @Override
    public void sendMessageSyncNoWait(Object connId, O message) {
        if (!prepareSendMessage(message, false)) {
            return;
        }
        // Same disconnected handling as sendMessageSync: the id is stored, and nothing is sent or
        // reported.
        if (!transportStatusListener.isConnected()) {
            message.setConnId(connId); // connection required: set connection id
            return;
        }
        sender.sendMessageSyncNoWait(connId, message);
    }

    /**
     * @param connId
     * @param message
     */
    @Override
    public void sendMessage(Object connId, O message) {
        if (!prepareSendMessage(message, false)) {
            return;
        }
        if (transportStatusListener.isConnected()) {
            sender.sendMessage(connId, message);
        } else {
            message.setConnId(connId); // connection required: set connection
            // id
            try {
                // Instead of sending, asks the receiver to queue a lost-response message built
                // from the outgoing one. Listeners then still get a reply for it through the
                // normal receive path.
                receiver.lostResponseAsync(connId, message); // Asynchronous
                // notification
            } catch (InterruptedException e) {
                logger.severe("Lost response interrupted: " + e);
                // Catching the exception cleared the thread's interrupt flag. Setting it again
                // lets code further up the stack still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Send the specified message to all active connections.
     *
     * @param message
     */
    @Override
    public void sendMessageToAll(O message) {
        // Broadcasts do not check the connected flag; any non-null message is handed to the
        // sender.
        if (prepareSendMessage(message, true)) {
            sender.sendMessageToAll(message);
        }
    }

    /**
     * Send the specified message to all active connections excluding the one specified.
     *
     * @param excludeConnId
     * @param message
     * @throws java.io.IOException
     */
    @Override
    public void sendMessageToAllBut(Object excludeConnId, O message) throws IOException {
        if (prepareSendMessage(message, true)) {
            sender.sendMessageToAllBut(excludeConnId, message);
        }
    }

    @Override
    public Collection<Object> connIds() {
        return sender.connIds();
    }

    /**
     *
     * @param connId
     * @param in
     */
    @Override
    public void receivedMessage(Object connId, T in) {
        // The connection id is set on the message before either part sees it. The sender is told
        // first, then the receiver queues the message for its listeners.
        in.setConnId(connId);
        sender.receivedMessage(connId, in);
        receiver.receivedMessage(connId, in);
    }

    @Override
    public void addMessageListener(MessageListener<T> listener) {
        receiver.addMessageListener(listener);
    }

    @Override
    public void removeMessageListener(MessageListener<T> listener) {
        receiver.removeMessageListener(listener);
    }

    @Override
    public void removeAllMessageListeners() {
        receiver.removeAllMessageListeners();
    }

    /**
     * @param listener
     */
    @Override
    public void addListener(StatusListener listener) {
        statusListeners.addListener(listener);
    }

    /**
     * @param listener
     */
    @Override
    public void removeListener(StatusListener listener) {
        statusListeners.removeListener(listener);
    }

    @Override
    public void removeAllListeners() {
        statusListeners.removeAllListeners();
    }

    /**
     * @param evt
     */
    @Override
    public void notifyChanged(StatusEvent evt) {
        // Status events from the transport listener arrive here. They are passed to each
        // registered listener on the calling thread, because the registry is built with the
        // default that does not use the event dispatch thread.
        statusListeners.notifyChanged(evt);
    }

    /**
     *
     * @param in
     */
    public void waitProcessed(T in) throws InterruptedException {
        // Blocks until the receiver's worker thread has finished handling this message.
        receiver.waitProcessed(in);
    }

    @Override
    public Transport getTransport() {
        return transport;
    }

    /**
     * Returns an implementation-specific pinger object (can be {@code null}).
     * Used when connection-level ping/pong feature is supported.
     */
    protected abstract Pinger<?> getPinger();

    /**
     * Tracks the transport connection state and forwards status events.
     */
    private class TransportStatusListener implements StatusListener {

        /**
         * volatile so that a write from the thread delivering status events is seen by the threads
         * that call the send methods.
         */
        private volatile boolean isConnected = false;

        public boolean isConnected() {
            return isConnected;
        }

        @Override
        public void statusChanged(StatusEvent evt) {
            String connIdStr = Utilities.shortConnId(transport.getKey());
            switch (evt.getName()) {
                case StatusEvent.HANDSHAKED:
                    logger.info("Dispatcher " + evt.getName() + " event: " + connIdStr);
                    isConnected = true;
                    break;
                case StatusEvent.CONNECTED: {
                    logger.info("Dispatcher " + evt.getName() + " event: " + connIdStr);
                    // A new connection also resets the pinger, when the subclass provides one, so
                    // timeout checks count from this moment and not from old timestamps.
                    final Pinger<?> pinger = getPinger();
                    if (pinger != null ) {
                        pinger.reset();
                    }
                    isConnected = true;
                    break;
                }
                case StatusEvent.ERROR:
                case StatusEvent.DISCONNECTED:
                    // Logged only on the connected-to-disconnected transition, so repeated errors
                    // do not flood the log. A server transport stays connected while other
                    // clients remain: only the event's own connection is gone.
                    Collection<Object> remaining = transport.connIds();
                    // Example: connection A reports DISCONNECTED while B and C remain, so
                    // remaining is {B, C}. It lacks A, so the flag stays true. If remaining is
                    // empty, or still lists A, the flag is cleared.
                    if (isConnected && (remaining.isEmpty() || remaining.contains(evt.getValue()))) {
                        logger.info("Dispatcher " + evt.getName() + " event: " + connIdStr);
                        isConnected = false;
                    }

                    break;

                case StatusEvent.DESTROYED: {
                    // DESTROYED puts the sender into detection mode and clears the flag without
                    // looking at any remaining connections.
                    sender.setDetecting(true);
                    logger.info("Dispatcher " + evt.getName() + " event: " + connIdStr);
                    isConnected = false;
                    break;
                }
            }
            // Every event, handled by the switch or not, is forwarded to the dispatcher's status
            // listeners after the flag update. Those listeners therefore already see the new
            // isConnected value.
            DispatcherBase.this.notifyChanged(evt);
        }

    }
}
