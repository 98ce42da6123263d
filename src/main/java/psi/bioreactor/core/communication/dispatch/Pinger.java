package psi.bioreactor.core.communication.dispatch;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.OutgoingMessage;

/**
 * Connection keep-alive: tracks send and receive times to decide when to ping and when the peer
 * has gone silent.
 */
public interface Pinger<T extends OutgoingMessage> {

    boolean isTimedOut(boolean detecting);

    /**
     * Generate the abstract connection-level ping message for the specified `connectionId`.
     *
     * @param detecting
     * @param queueEmpty
     * @return outgoing message object
     */
    T evaluatePinging(boolean detecting, boolean queueEmpty) throws PingerTimeoutException;

    void reset();

    void sentMessage();

    T createPingMessage(boolean detecting, boolean sendRequired);

    void receivedMessage(IncomingMessage in);
}
