package psi.bioreactor.core.communication.dispatch;

import java.io.IOException;
import java.util.Collection;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.OutgoingMessage;

/**
 * Sending operations keyed by connection id. In DispatcherBase, single-connection sends are
 * skipped while disconnected; broadcasts are not.
 */
public interface Sender<O extends OutgoingMessage> {

    boolean isAsync();

    boolean setAsync(boolean async);

    Collection<Object> connIds();

    /**
     * Queue a message to be sent.
     *
     * @param connId
     * @param message
     */
    void sendMessage(Object connId, O message);

    /**
     * Send a message synchronously.
     *
     * @param connId
     * @param message
     */
    IncomingMessage sendMessageSync(Object connId, O message);

    /**
     * Send a message synchronously without waiting for the response.
     *
     * @param connId
     * @param message
     */
    void sendMessageSyncNoWait(Object connId, O message);

    /**
     * Send the specified message to all active connections.
     *
     * @param message
     */
    void sendMessageToAll(O message);

    /**
     * Send the specified message to all active connections excluding the one specified.
     *
     * @param excludeConnId
     * @param message
     * @throws java.io.IOException
     */
    void sendMessageToAllBut(Object excludeConnId, O message) throws IOException;
}
