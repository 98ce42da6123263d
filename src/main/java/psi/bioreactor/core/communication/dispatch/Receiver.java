/*
 * Callback that delivers one incoming message together with its connection id.
 */
package psi.bioreactor.core.communication.dispatch;

import psi.bioreactor.core.communication.message.IncomingMessage;

public interface Receiver<T extends IncomingMessage> {

    void receivedMessage(Object connId, T incoming);

}
