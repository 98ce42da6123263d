/*
 * Contract for pairing outgoing device requests with incoming responses. The receiver's worker
 * thread calls matchResponse for every message that is not a lost response, while waitForResponse
 * blocks its caller on a given request.
 */
package psi.bioreactor.core.communication.dispatch;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.OutgoingMessage;

public interface MessageMatcher {

    DeviceIncomingMessage waitForResponse(DeviceOutgoingMessage msg, boolean parallel) throws InterruptedException;

    OutgoingMessage matchResponse(IncomingMessage incoming) throws InterruptedException;

    /**
     * Busy with specified pause.
     *
     * @param pause
     */
    void busy(long pause);

    void ready();

    boolean isBusy();

    void reset();

    void prepare(DeviceOutgoingMessage msg);
}
