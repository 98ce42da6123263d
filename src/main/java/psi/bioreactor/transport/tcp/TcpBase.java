/*
 * Shared base for TCP transports built on a TcpSelector. It keeps the module state and the message
 * processor factory, and it passes listener and notification calls to a private registry. It reads
 * and writes a single 'ping-timeout' property and supplies a blocking write helper over a
 * non-blocking SocketChannel. Subclasses decide how a closed channel's key is handled.
 */
package psi.bioreactor.transport.tcp;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.dispatch.StatusListenerRegistry;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageProcessorFactory;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;

public abstract class TcpBase implements Transport {
    private static final Logger logger = Logger.getLogger(TcpBase.class.getName());
    private static final int BUSY_DELAY_MS = 5;
    private static final int MAX_BUSY_DELAY_MS = 5*1000;

    protected MessageProcessorFactory factory;
    protected final Set<SelectionKey> senderKeys = new HashSet<>();
    protected volatile ModuleState state;

    private final StatusListenerRegistry listeners = new StatusListenerRegistry();
    protected TcpSelector tcpSelector;

    protected int pingTimeoutMs;
    protected long lastReceiveTimeMs;

    /**
     * Pairs the address with the channel's identity hash, so log lines can tell apart successive
     * channels to the same address.
     */
    static String sockId(SocketAddress addr, SocketChannel sock) {
        return  addr + " @" + System.identityHashCode(sock);
    }

    public TcpBase(TcpSelector tcpSelector) {
        this.tcpSelector = tcpSelector;
        state = ModuleState.CREATED;
    }

    @Override
    public String getName() {
        return "tcp";
    }

    @Override
    public ModuleState state() {
        return state;
    }

    @Override
    public void setMessageProcessorFactory(MessageProcessorFactory factory) {
        this.factory = factory;
    }

    /**
     * Needs setMessageProcessorFactory to have been called first; otherwise factory is null.
     */
    public DataProcessor createProcessor() {
        return factory.createProcessor();
    }

    @Override
    public void addListener(StatusListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(StatusListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public void removeAllListeners() {
        listeners.removeAllListeners();
    }

    @Override
    public void notifyChanged(StatusEvent evt) {
        listeners.notifyChanged(evt);
    }

    protected void writeDataToSocket(SocketChannel sock, ByteBuffer bb) throws InterruptedException, IOException {
        if (!sock.isConnected())
            throw new IOException("Socket not connected");

        // The caller passes the buffer in write mode, and flipping exposes the bytes put so far.
        bb.flip();
        int toWrite = bb.remaining();
        int t = 0;
        try {
            // Only the 5 ms sleeps between partial writes count toward t, not time spent inside
            // write(). The loop gives up after 5000 ms of sleeping with bytes still left.
            while (toWrite > 0 && t < MAX_BUSY_DELAY_MS) {
                int written = sock.write(bb);
                toWrite -= written;
                if (toWrite > 0) {
                    Thread.sleep(BUSY_DELAY_MS);
                    t += BUSY_DELAY_MS;
                }
            }
            // Once the sleeps reach 2000 ms, which is 400 retries of 5 ms, the call fails even if
            // every byte was sent.
            if (t >= 2000)
                throw new IOException("Write operation longer than 2sec: "
                    + bb.remaining() + "B " + sock.socket().getRemoteSocketAddress());
        } catch (IOException e) {
            // Marks the buffer as fully consumed and closes the channel before rethrowing, so no
            // bytes remain pending in the caller's buffer.
            bb.position(bb.limit());
            sock.close();
            throw e;
        }
    }

    @Override
    public void setProperty(Object connId, String name, Object value) throws ModuleException {
        // Other names are ignored. The value must be an Integer, or the cast throws
        // ClassCastException.
        if ("ping-timeout".equals(name))
            pingTimeoutMs = (Integer)value;
    }

    @Override
    public Object getProperty(Object connId, String name) {
        if ("ping-timeout".equals(name))
            return pingTimeoutMs;
        return null;
    }

    public abstract void handleCloseKey(SocketChannel sock, boolean crash);
}
