/*
 * Assigns a sequence value to an outgoing message before it is sent.
 */
package psi.bioreactor.core.communication.dispatch;

import psi.bioreactor.core.communication.message.OutgoingMessage;

public interface SequenceProvider {

    void setSequence(OutgoingMessage msg);
}
