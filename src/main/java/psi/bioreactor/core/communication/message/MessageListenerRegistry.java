/*
 * Registry where listeners for one incoming message type are added, removed or cleared together.
 */
package psi.bioreactor.core.communication.message;

public interface MessageListenerRegistry<T extends IncomingMessage> {
	public void addMessageListener(MessageListener<T> listener);
	public void removeMessageListener(MessageListener<T> listener);
	public void removeAllMessageListeners();
}
