/*
 * Keeps one outbound non-blocking TCP connection to a fixed address through a TcpSelector and
 * sends data over it. register() opens a channel, keeps it as pending and registers it for
 * OP_CONNECT. The connect completes either at once or later in finishConnect, and connected() then
 * promotes pending to socket, sets STARTED and switches the key to OP_READ. A failed connect is
 * retried after two seconds on a timer. The socket, pending and state fields change under the
 * instance lock, so disconnect cannot interleave with a connect in progress.
 */
package psi.bioreactor.transport.tcp;

import static java.net.StandardSocketOptions.SO_KEEPALIVE;
import static java.net.StandardSocketOptions.SO_REUSEADDR;
import static java.util.logging.Level.FINE;
import static psi.bioreactor.core.module.ModuleState.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;

/**
 * TCP client.
 */
public class TcpClient extends TcpBase {
    private static final Logger logger = Logger.getLogger(TcpClient.class.getName());

    private InetSocketAddress addr;
    private SocketChannel socket;
    /**
     * Channel of a connect attempt still in progress, or null; guarded like socket.
     */
    private SocketChannel pending;
    private DataProcessor processor; // handle partial messages
    /**
     * Shared by every instance and created lazily on the first connect failure; its thread is a
     * daemon, so it does not keep the JVM alive.
     */
    private static Timer registerTimer;

    public TcpClient(InetSocketAddress addr, TcpSelector tcpSelector) {
        super(tcpSelector);
        this.addr = addr;
    }

    @Override
    public String getKey() {
        return "tcp-" + addr.toString();
    }

    @Override
    public Object getConnId() {
        return addr;
    }

    @Override
    public Collection<Object> connIds() {
        return Collections.singletonList(getConnId());
    }

    @Override
    public DataProcessor createProcessor() {
        // Each client has one processor, and later calls reset and return it, so each new
        // connection starts with empty message state.
        if (processor == null)
            processor = super.createProcessor();
        else
            processor.reset();
        return processor;
    }

    @Override
    public void startup() throws ModuleException {
        logger.info("TCP client connecting: " + addr + "...");
        if (factory == null)
            throw new ModuleException("Message processor factory not set: " + getKey());

        notifyChanged(new StatusEvent(this, "created", addr));
        // A connection error here is logged rather than thrown, so startup completes without a
        // connection; other failures abort startup.
        try {
            register();
        } catch (IOException e) {
            logger.severe("TCP client: error starting up on " + addr + ": " + e);
        } catch (Exception e) {
            throw new ModuleException(e);
        }
    }

    @Override
    public void shutdown() throws ModuleException {
        logger.info("TCP client shutdown: " + addr + "...");
        disconnect();
        notifyChanged(new StatusEvent(this, "destroyed", addr));
    }

    @Override
    public void connect() throws ModuleException {
        try {
            register();
        } catch (Exception e) {
            throw new ModuleException(e);
        }
    }

    @Override
    synchronized // disconnect interleaving with startup
    public void disconnect() throws ModuleException {
        // Closes both the established channel and any in-progress one. Clearing pending also makes
        // a later finishConnect or connected for that channel see a mismatch and back off.
        if (socket != null) {
            closeChannel(socket);
            socket = null;
        }
        if (pending != null) {
            closeChannel(pending);
            pending = null;
        }
        state = STOPPED;
    }

    /**
     * The key is cancelled so the selector no longer serves this channel; a failing close() is
     * ignored.
     */
    private void closeChannel(SocketChannel sock) {
        final SelectionKey key = tcpSelector.getSelectionKey(sock);
        if (key != null) {
            key.cancel();
        }
        try {
            sock.close();
        } catch (IOException e) {
            // ignore
        }
    }

    @Override
    public void reconnect() throws ModuleException {
        disconnect();
        connect();
    }

    @Override
    public void sendData(Object connId, ByteBuffer bb) throws InterruptedException, IOException {

        // connId is ignored because there is a single connection. The socket is taken under the
        // lock but written outside it, so a slow write does not hold the lock.
        final SocketChannel s;
        synchronized (this) { // disconnect interleaving with startup
            if (socket == null || !socket.isConnected()) {
                if (state == STARTED)
                    state = STOP_PENDING;
                throw new IOException("Socket is not connected");
            }
            // This check runs inside the lock, after the socket check above.
            if (state == STOP_PENDING || state == STOPPED)
                throw new IOException("Socket reader not running");
            s = socket;
        }

        // blocking write message
        writeDataToSocket(s, bb);
    }

    @Override
    public void sendDataToAll(ByteBuffer bb)  throws IOException, InterruptedException {
        sendData(null, bb);
    }

    @Override
    public void sendDataToAllBut(Object excludeConnId, ByteBuffer bb)  throws IOException, InterruptedException {
        // With a single connection there is nothing to exclude, so the data goes to the server as
        // in sendDataToAll.
        sendData(null, bb);
    }

    public SocketAddress getRemoteAddress() {
        return addr;
    }

    @Override
    public DataProcessor getProcessor(Object connId) {
        return processor;
    }

    @Override
    public void handleCloseKey(SocketChannel sock, boolean crash) {
        // currently we have only one server connection
        boolean wasStarted = false;

        synchronized (this) { // disconnect interleaving with startup
            // Only a close of the current socket changes state; a close of any other channel is
            // ignored.
            if (sock == socket) {
                socket = null;
                // Listeners are told only if the connection was up or stopping.
                wasStarted = (state == STARTED || state == STOP_PENDING);
                state = STOP_PENDING;
            }
        }

        // notify about lost connection
        if (wasStarted) {
            String event;
            if (crash) {
                event = "error";
            }
            else {
                event = "disconnected";
             }
            notifyChanged(new StatusEvent(this, event, addr));
        }
    }

    @Override
    public boolean tryNextSpeed() {
        return false;
    }

    public void finishConnect(SelectionKey key) throws NoConnectionPendingException, IOException {
        SocketChannel sock = (SocketChannel) key.channel();
        try {
            // A false result means the connect is still in progress, and the key stays registered
            // for OP_CONNECT.
            if (!sock.finishConnect())
                return; // connection not finished yet
        } catch (NoConnectionPendingException|IOException e) {
            if (logger.isLoggable(FINE))
                logger.fine("TCP client connect failed: " + sockId(addr, sock));
            // cancel the key and close sock
            key.cancel();
            try {
                sock.close();
            } catch (Exception e2) {
                // ignore
            }

            // reopen (with delay)
            synchronized (TcpClient.class) {
                if (registerTimer == null) {
                    registerTimer = new Timer("tcp-register", true);
                }
            }
            synchronized (this) {
                // If disconnect already took this channel, the failure is rethrown without a
                // retry, so a disconnect is not undone.
                if (sock != pending)
                    throw e; // already closed by disconnect()
                pending = null;
                socket = null;
                state = ModuleState.STOPPED;
            }
            // The retry runs two seconds later on the timer thread; register proceeds because the
            // state is now STOPPED and socket is null.
            registerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        register();
                    } catch (IOException ex) {
                        logger.severe("Error connecting TCP: " + addr + ": " + ex);
                    }
                }
            }, 2000);

            throw e; // sock closed, key canceled
        }
        connected(key, sock);
    }

    private void connected(SelectionKey key, SocketChannel sock) {
        logger.info("TCP client finished connect: " + sockId(addr, sock));
        // This is the map built in register; the 4000-byte little-endian buffer and the processor
        // are stored in it under 'buffer' and 'processor'.
        Map<String, Object> clientProperties = (Map)key.attachment();
        ByteBuffer bb = ByteBuffer.allocate(4000);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        clientProperties.put("buffer", bb);
        clientProperties.put("processor", createProcessor());
        // mark connection OK so sendData can use the socket, set it before OP_READ
        synchronized (this) { // disconnect interleaving with startup
            // Checked under the lock, so a disconnect that ran after the connect finished wins and
            // the channel is not revived.
            if (sock != pending)
                return; // closed by disconnect() meanwhile
            pending = null;
            socket = sock;
            state = STARTED;
            // enable reading thread to receive data
            key.interestOps(SelectionKey.OP_READ);
        }
         // notify when socket open
        notifyChanged(new StatusEvent(this, "connected", addr));
    }

    public synchronized void register() throws IOException {
        // A present socket or a START_PENDING state means a connection or an attempt already
        // exists, so repeated calls from startup, connect or the retry timer open no second
        // channel.
        if (socket != null || state == START_PENDING)
            return;
        SocketChannel sock = SocketChannel.open();
        try {
            // Recorded before any step that can fail, so the catch below and disconnect can find
            // and close it.
            pending = sock;
            sock.configureBlocking(false);
            sock.setOption(SO_KEEPALIVE, true);
            sock.setOption(SO_REUSEADDR, true);
            Map<String, Object> clientProperties = new HashMap<>();
            clientProperties.put("instance", this);
            clientProperties.put("socketType", "client_client");
            // The map attached to the key carries this instance and a socket type tag; connected()
            // later adds its entries to the same map.
            final SelectionKey key = tcpSelector.registerSocket(sock, SelectionKey.OP_CONNECT, clientProperties);
            if (logger.isLoggable(FINE)) {
                logger.fine("Client registered: " + sockId(addr, sock));
            }

            state = START_PENDING; // only to make sure we do not retry immediately
            if (sock.connect(addr)) {
                // connected immediately, otherwise wait until reading thread selects the socket in OP_CONNECT
                connected(key, sock);
            }
        } catch (IOException e) {
            // A failure after opening closes the channel, cancels its key if one exists and sets
            // STOPPED, so a later register can try again.
            closeChannel(sock);
            pending = null;
            state = STOPPED;
            throw e;
        }
    }
}
