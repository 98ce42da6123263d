/*
 * Checked exception that carries a message about an incompatible protocol.
 */
package psi.bioreactor.core.protocol;

public class IncompatibleProtocolException extends Exception {
	public IncompatibleProtocolException(String msg) {
		super(msg);
	}
}
