/*
 * Checked exception that carries a message about an invalid protocol.
 */
package psi.bioreactor.core.protocol;

public class InvalidProtocolException extends Exception {
	public InvalidProtocolException(String msg) {
		super(msg);
	}
}
