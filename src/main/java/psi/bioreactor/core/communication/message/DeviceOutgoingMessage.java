package psi.bioreactor.core.communication.message;

/**
 * An outgoing device message that adds a retry count, a client connection id and a result logging
 * flag.
 */
public interface DeviceOutgoingMessage extends OutgoingMessage, IDeviceMessage {
	public static final String IGNORED_PROP = "ignored";
	public int getRetryCount();
	public void setRetryCount(int retryCount);
	public long getSentTimeMs();
	/** If set, the answer will be sent out to all connections except the one with this id. */
	public Object getClientConnId();
	public void setClientConnId(Object clientConnId);
	/** Indicates that the answer to the command will be saved to a log. 
	 * @return	true if the answer will be logged or false if it will be discarded or error if needed only.
	 */
	public boolean isSaveResult();
	public void setSaveResult(boolean saveResult);
}
