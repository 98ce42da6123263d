/*
 * A DataProcessor that drops every byte handed to it and keeps the client address it was built
 * with.
 */
package psi.bioreactor.core.logging;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageException;

public class LoggerProcessor implements DataProcessor {
    private SocketAddress clientAddr;

    public LoggerProcessor(SocketAddress clientAddr) {
        this.clientAddr = clientAddr;
    }

    /**
     * Moving the position to the limit leaves no remaining bytes, so the caller sees the whole
     * buffer as consumed.
     */
    @Override
    public void incommingData(Object connectionID, ByteBuffer data) throws MessageException {
        // Incoming data is discarded
        data.position(data.limit());
    }

    @Override
    public int getExpected() {
        return 1;
    }

    @Override
    public void reset() {
    }
}
