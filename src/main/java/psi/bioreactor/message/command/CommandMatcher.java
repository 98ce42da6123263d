/*
 * Pairs one outgoing command at a time with its answer by sequence number, stretching the response
 * timeout over periods in which the device reports itself busy. prepare() stores the command
 * before it is sent; the sending thread then blocks in waitForResponse() on matchSync while
 * matchResponse(), called for each received message, links the two as peers or drops the command
 * when a newer sequence shows its answer was lost, and wakes the waiter. busy() and ready() share
 * busySync with the waiting loop to pause and extend the deadline.
 */
package psi.bioreactor.message.command;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.MessageMatcher;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.OutgoingMessage;

public class CommandMatcher implements MessageMatcher {

    private static final Logger logger = Logger.getLogger(CommandMatcher.class.getName());
    /**
     * Base wait per request; ready() without a prior busy() also extends the deadline by this
     * amount.
     */
    private static final long RESPONSE_TIMEOUT_MS = 800;
    private final Object busySync = new Object();
    /**
     * busyStart is 0 when not busy; waitUntil is the absolute deadline that ready() moves forward.
     */
    private long busyStart;
    private long busyUntil;
    private long waitUntil;
    /**
     * The command awaiting an answer; null means none is pending or it was already matched or
     * dropped.
     */
    private Command outgoing = null;
    private final Object matchSync = new Object();

    @Override
    public DeviceIncomingMessage waitForResponse(DeviceOutgoingMessage outMessage, boolean detecting) throws InterruptedException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Request will wait for response: out:" + outMessage);
        }
        long wait;
        synchronized (busySync) {
            // Clears busy state so a busy period from an earlier request cannot pause this one.
            waitUntil = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
            busyStart = 0;
            busyUntil = 0;
            wait = RESPONSE_TIMEOUT_MS;
        }
        while (wait > 0) {
            synchronized (matchSync) {
                // Waiting only while still pending avoids missing a notify sent before this thread
                // took the lock.
                if (outgoing != null) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Matcher wait: " + outMessage + " wait:" + wait);
                    }
                    matchSync.wait(wait);
                }
                // Once cleared after a match the peer is the answer; after a drop it is null.
                if (outgoing == null) {
                    return (DeviceIncomingMessage) outMessage.getPeer();
                }
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Matcher wait timed out " + wait + "ms: " + outMessage);
            }
            // Blocks through any busy period before the remaining time is recomputed; ready() has
            // already moved waitUntil, e.g. busy from T+300 to ready at T+1300 moves it from T+800
            // to T+1800.
            waitReady();
            synchronized (busySync) {
                long t = System.currentTimeMillis();
                if (waitUntil > t) {
                    // Later rounds wait at most 500 ms at a time until the deadline passes.
                    wait = Math.min(500, waitUntil - t);
                } else {
                    wait = 0;
                }
            }
        }
        Level level = detecting ? Level.FINEST : Level.FINE;
        if (logger.isLoggable(level)) {
            logger.log(level, "Matcher response did NOT arrived in time: " + outMessage);
        }
        return null;
    }

    private void waitReady() throws InterruptedException {
        synchronized (busySync) {
            long t = System.currentTimeMillis();
            // Loops over spurious wakeups and busy() extensions; ends when ready() clears
            // busyStart or busyUntil passes.
            for (; busyStart != 0 && busyUntil > t; t = System.currentTimeMillis()) {
                busySync.wait(busyUntil - t);
            }
            busyStart = 0;
            busyUntil = 0;
        }
    }

    // Treats sequence numbers far apart as wrapped around
    private int compareSeq(int seq1, int seq2) {
        // A gap over 31767 (Short.MAX_VALUE - 1000) flips the order, e.g. seq1=5 and seq2=32760
        // differ by 32755, so 5 ranks as newer and the result is 1.
        if (Math.abs(seq1 - seq2) > Short.MAX_VALUE - 1000) {
            return -Integer.compare(seq1, seq2);
        }
        return Integer.compare(seq1, seq2);
    }

    @Override
    public OutgoingMessage matchResponse(IncomingMessage receivedIn) throws InterruptedException {
        Object connId = receivedIn.getConnId();
        Command answer = (Command) receivedIn;
        int receivedSeq = answer.getSequence();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Matching response connId:" + connId
                    + " seq=" + receivedSeq
                    + " op=" + answer.getOperation());
        }
        // Events and sequences above the short range never match a request.
        if (CommandDefs.isEvent(answer.getId()) || receivedSeq > Short.MAX_VALUE) {
            return null;
        }
        synchronized (matchSync) {
            if (outgoing == null) {
                logger.severe("!!!Outgoing command not set for seq=" + receivedSeq);
                return null;
            }
            if (compareSeq(receivedSeq, outgoing.getSequence()) == 0) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Response matched: connId:" + answer.getConnId()
                            + " seq:" + receivedSeq + " out="
                            + outgoing.getOperation());
                }
                DeviceOutgoingMessage ret = outgoing;
                answer.setPeer(outgoing);
                outgoing.setPeer(answer);
                outgoing = null;
                matchSync.notify();
                return ret;
            } else if (compareSeq(receivedSeq, outgoing.getSequence()) < 0) {
                return null;
            } else {
                outgoing.setPeer(null);
                outgoing = null;
                matchSync.notify();
                return null;
            }
        }
    }

    @Override
    public void busy(long busyUntilP) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Busy " + (busyUntilP - System.currentTimeMillis()));
        }
        synchronized (busySync) {
            busyUntil = busyUntilP;
            // Only the first busy() of a period sets its start, so repeated calls extend busyUntil
            // without shrinking the time credited in ready().
            if (busyStart == 0) {
                busyStart = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void ready() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Ready");
        }
        synchronized (busySync) {
            long t = System.currentTimeMillis();
            if (busyStart != 0) {
                // Credits the busy time back to the deadline, e.g. 1000 ms busy adds 1000 ms.
                waitUntil += (t - busyStart);
            } else {
                waitUntil += RESPONSE_TIMEOUT_MS;
            }
            busyStart = 0;
            busyUntil = 0;
            busySync.notify();
        }
    }

    @Override
    public void reset() {
        synchronized (matchSync) {
            this.outgoing = null;
        }
    }

    @Override
    public void prepare(DeviceOutgoingMessage outMessage) {
        synchronized (matchSync) {
            this.outgoing = (Command) outMessage;
        }
    }

    @Override
    public boolean isBusy() {
        synchronized (busySync) {
            return busyStart > 0;
        }
    }

}
