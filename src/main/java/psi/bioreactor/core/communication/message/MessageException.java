/*
 * Checked exception for message failures, carrying a text, a cause or both; CommandDeviceStub
 * wraps a CommandException in it.
 */
package psi.bioreactor.core.communication.message;

@SuppressWarnings("serial")
public class MessageException extends Exception {
	public MessageException(String message) {
		super(message);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
