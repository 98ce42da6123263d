/*
 * A sender that is also a module. It adds per-connection busy pauses, a detection-mode switch, and
 * a hook that receives each incoming message before the receiver does.
 */
package psi.bioreactor.core.communication.dispatch;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.OutgoingMessage;

public interface MessageSender<O extends OutgoingMessage> extends Sender<O>, psi.bioreactor.core.module.Module {

    void busy(Object connectionId, long pauseDurationMs);

    void ready(Object connectionId);

    /**
     * Set the dispatcher in (active) detection mode or not.
     *
     * @param detecting
     */
    boolean setDetecting(boolean detecting);

    void receivedMessage(Object connId, IncomingMessage in);
}
