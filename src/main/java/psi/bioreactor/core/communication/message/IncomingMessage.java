/*
 * Received message: error flag and text, lost-response flag, settable receive time.
 */
package psi.bioreactor.core.communication.message;

public interface IncomingMessage extends IMessage {
	public boolean isError();
	public String getError();
	public boolean isLostResponse();
	public void setReceivedTimeMs(long timeMs);
}
