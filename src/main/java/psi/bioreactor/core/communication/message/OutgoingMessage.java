package psi.bioreactor.core.communication.message;

import java.nio.ByteBuffer;

public interface OutgoingMessage extends IMessage {
	public Object getExcludeConnId();
	/** If set, the answer will be sent out to all connections except the one with this id. The connection
	 * will be excluded from the list of destinations. */
	public void setExcludeConnId(Object excludeConnId);
	/**
	 * Writes this message into bb. length() gives the size it takes.
	 */
	public void serialize(ByteBuffer bb) throws MessageException;
	public void setSentTimeMs(long timeMs);
	public IncomingMessage createLostResponse(Object connId);
	public int length();
}
