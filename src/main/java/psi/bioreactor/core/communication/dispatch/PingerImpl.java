/*
 * Decides when to send connection-level pings and when the peer counts as timed out, using the
 * times of the last sent and last received messages. Callers record traffic through sentMessage
 * and receivedMessage and call evaluatePinging periodically. Subclasses build the actual message
 * in createPingMessage.
 */
package psi.bioreactor.core.communication.dispatch;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.OutgoingMessage;

public abstract class PingerImpl<T extends OutgoingMessage> implements Pinger<T> {

    private final static Logger logger = Logger.getLogger(PingerImpl.class.getName());
    private static final int PING_PERIOD_MS = 2000;
    private final Object connId;
    protected int pingPeriodMs;
    protected int timeoutPeriodMs;
    private long lastSentTime;
    private long lastReceivedTime;

    public PingerImpl(Object connectionId) {
        connId = connectionId;
        pingPeriodMs = PING_PERIOD_MS;
        // The timeout is three ping periods, 6000 ms with the defaults.
        timeoutPeriodMs = PING_PERIOD_MS * 3;
    }

    @Override
    public void sentMessage() {
        lastSentTime = System.currentTimeMillis();
    }

    @Override
    public synchronized void receivedMessage(IncomingMessage in) {
        lastReceivedTime = System.currentTimeMillis();
    }

    @Override
    public boolean isTimedOut(boolean detecting) {
        long t = System.currentTimeMillis();
        return isTimedOut(detecting, t);
    }

    private boolean isTimedOut(boolean detecting, long t) {
        if (detecting) {
            // Example with the defaults: in detecting mode, 2001 ms without a received message
            // counts as timed out; otherwise it takes 6001 ms. A lastReceivedTime of 0 means
            // nothing received yet, and that never times out.
            return lastReceivedTime > 0 && t - lastReceivedTime > pingPeriodMs;
        } else {
            return lastReceivedTime > 0 && t - lastReceivedTime > timeoutPeriodMs;
        }
    }

    @Override
    public final T evaluatePinging(boolean detecting, boolean queueEmpty) throws PingerTimeoutException {
        long t = System.currentTimeMillis();
        // Only the non-detecting case throws here.
        if (!detecting && isTimedOut(detecting, t)) {
            logger.warning("Ping response timed out on " + connId);
            throw new PingerTimeoutException();
        }

        // Example: queue empty and last send 2500 ms ago, so perform is true. With messages still
        // queued and not detecting, it is false. createPingMessage is called either way and
        // decides whether to return a message.
        boolean perform = (detecting || queueEmpty) && (t - lastSentTime) > pingPeriodMs;

        T pingMessage = createPingMessage(detecting, perform);
        if (pingMessage != null) {
            pingMessage.setConnId(connId);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Sending ping");
            }
        }
        return pingMessage;
    }

    @Override
    public void reset() {
        // Counts the timeout from now and clears the send time, so the next evaluation may ping at
        // once.
        lastReceivedTime = System.currentTimeMillis();
        lastSentTime = 0;
    }
}
