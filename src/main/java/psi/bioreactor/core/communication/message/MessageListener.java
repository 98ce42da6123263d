/*
 * Listener for incoming messages, with an interested check and a receivedMessage callback.
 */
package psi.bioreactor.core.communication.message;

import java.util.EventListener;

public interface MessageListener<T extends IncomingMessage> extends EventListener {
	public boolean interested(T msg);
	public void receivedMessage(T msg);
}
