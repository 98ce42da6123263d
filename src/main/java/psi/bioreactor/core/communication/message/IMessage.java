/*
 * Base message contract: id, settable connection id, operation name.
 */
package psi.bioreactor.core.communication.message;

public interface IMessage {
	public Object getId();
	public Object getConnId();
	public void setConnId(Object connId);
	public String getOperation();
}
