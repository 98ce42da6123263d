package psi.bioreactor.core.communication.message;

/**
 * A received message that also carries the indexed parameters, peer and context of IDeviceMessage.
 */
public interface DeviceIncomingMessage extends IncomingMessage, IDeviceMessage {
	public long getReceivedTimeMs();
	/** Indicates that the client is waiting for the answer from a channel which it uses to receive messages. 
	 * If the answer will be sent the implementation will use 
	 * the 'clientConnId' property to exclude this channel from the list of receivers.
	 */
	public boolean isMailNotify();
	/** Indicates that the answer of this command will be saved to a log. 
	 * @return	true if the answer will be logged or false if it will be discarded or error if needed only.
	 */
	public boolean isSaveResult();
}
