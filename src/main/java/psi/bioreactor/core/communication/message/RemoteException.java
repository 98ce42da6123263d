/*
 * Deprecated checked exception that carries only a message text.
 */
package psi.bioreactor.core.communication.message;

@SuppressWarnings("serial")
@Deprecated
public class RemoteException extends Exception {
	public RemoteException(String message) {
		super(message);
	}
}
