package psi.bioreactor.core.communication.message;

import java.nio.ByteBuffer;

/** Converts raw data to message objects. */
public interface DataProcessor {
	/**
	 * Receives the next chunk of raw bytes for the connection with this id.
	 */
	void incommingData(Object connId, ByteBuffer data) throws MessageException;
	int getExpected();
	void reset();
}
