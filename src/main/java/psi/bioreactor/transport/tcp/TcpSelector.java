package psi.bioreactor.transport.tcp;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.watchdog.IWatchDog;

/**
 * Runs one thread around a Selector for listening sockets, outgoing client sockets and accepted
 * connections. Each key carries a property map with SOCKET_TYPE and INSTANCE; keys that are read
 * from also carry BUFFER and PROCESSOR.
 */
public class TcpSelector implements psi.bioreactor.core.module.Module, Runnable {
    private static final Logger logger = Logger.getLogger(TcpSelector.class.getName());

    /** The time in milliseconds to wait for events in the select() call. */
    private static final int SELECT_TIMEOUT_MS = 100;

    /** Number of milliseconds to sleep if nothing happened in the select() call. */
    private static final int IDLE_TIMEOUT_MS = 10;

    /** Key in the map of socket properties referring a ByteBuffer holding incoming data. */
    static final String BUFFER = "buffer";

    /** Key in the map of socket properties refering a DataProcessor implementation to parse round data. */
    static final String PROCESSOR = "processor";

    /** Key in the map of socket properties that identify the socket as a server socket. */
    static final String SERVER = "server";

    /** Key in the map of socket properties that identify the socket as a client connection socket. */
    static final String CLIENT_CLIENT = "client_client";

    /** Key in the map of socket properties that identify the socket as a connected server client. */
    static final String SERVER_CLIENT = "server_client";

    /** Key in the map of socket properties that holds the socket type. */
    static final String SOCKET_TYPE = "socketType";

    /** Key in the map of socket properties that holds the instance of the TCP client or server. */
    static final String INSTANCE = "instance";

    /** The buffer size for the client. */
    static final int CLIENT_BUFFER_SIZE = 4000;

    /** The thread state. */
    protected volatile ModuleState threadState = ModuleState.CREATED;

    /** The watch dog. */
    private IWatchDog watchDog;

    /** The selector. */
    private Selector selector;

    public TcpSelector() {
    }

    /** The selector thread reports to the watch dog that it is alive. */
    public TcpSelector(IWatchDog watchDog) {
        this.watchDog = watchDog;
    }

    @Override
    public void startup() throws ModuleException {
        try {
            // The selector is opened before the thread exists; if opening fails, the state becomes
            // STOPPED and no thread is started.
            selector = Selector.open();
        } catch (IOException ex) {
            threadState = ModuleState.STOPPED;
            logger.severe("Error opening selector: " + ex);
            throw new ModuleException(ex);
        }

        //Start the thread
        Thread thread = new Thread(this, getKey());
        // START_PENDING is set before start(); run() switches to STARTED, and its loop only runs
        // while the state stays STARTED.
        threadState = ModuleState.START_PENDING;
        thread.start();
    }

    @Override
    public void shutdown() throws ModuleException {
        // Only flags the loop. The thread notices on its next iteration, at most about
        // SELECT_TIMEOUT_MS plus IDLE_TIMEOUT_MS later, and closes the selector itself.
        threadState = ModuleState.STOP_PENDING;
    }


    private void checkTimeouts() {
    }


    /**
     * Delegates the connect handling to the client connection.
     *
     * If connecting fails, the client key is closed as well.
     *
     * @param key the client selection key that select() has been triggered for
     * @throws IOException if there was a connect error
     */
    private void clientFinishConnect(SelectionKey key) throws NoConnectionPendingException, IOException {
        TcpClient client = getClient(key);
        try {
            // On failure the key is cancelled and the channel closed before rethrowing, so run()
            // only logs and no half-connected channel stays registered.
            client.finishConnect(key);
        } catch (NoConnectionPendingException | IOException e) {
            closeClientKey(key, false);
            throw e;
        }
    }


    /**
     * Informs the server of a new connection.
     *
     * @param server server connection that is bound to
     * @param sock client socket
     * @throws ClosedChannelException client closed connection immediately
     * @throws IOException system error
     */
    private void incomingClient(TcpServer server, SocketChannel sock) throws ClosedChannelException, IOException {
        SocketAddress addr = sock.socket().getRemoteSocketAddress();
        logger.log(Level.INFO, "Incoming connection from: " + addr + " to port " + server.getListeningPort()+" @"+System.identityHashCode(sock));
        // Must be non-blocking before register(), which throws IllegalBlockingModeException
        // otherwise.
        sock.configureBlocking(false);
        sock.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
        sock.setOption(StandardSocketOptions.SO_REUSEADDR, true);

        Map<String, Object> clientProperties = new HashMap<String, Object>();
        clientProperties.put(SOCKET_TYPE, SERVER_CLIENT);
        clientProperties.put(INSTANCE, server);
        // Every accepted connection gets its own 4000-byte little-endian buffer and its own
        // processor, so partial messages from different peers never mix.
        ByteBuffer bb = ByteBuffer.allocate(CLIENT_BUFFER_SIZE);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        clientProperties.put(BUFFER, bb);
        DataProcessor processor=server.createProcessor();
        clientProperties.put(PROCESSOR, processor);

        // The channel is registered before it joins the server's sender set, so a send that finds
        // it there also finds its selection key.
        sock.register(selector, SelectionKey.OP_READ, clientProperties);
        server.addSenderSocket(sock);

        server.notifyChanged(new StatusEvent(server, "connected", addr));
    }

    /**
     * Thread-Runnable
     */
    @Override
    public void run() {
        logger.info("Thread started");
        // Register the selector thread on the watchdog
        if (watchDog != null) {
            // Registered once before the loop; alive() is then called on every iteration, and the
            // entry is unregistered after the loop.
            watchDog.register(getKey());
        }
        threadState = ModuleState.STARTED;
        // The main loop
        while (threadState == ModuleState.STARTED) {
            // Make sure that on each loop, the alive method of the watch dog is called !
            if (watchDog != null) {
                watchDog.alive(getKey());
            }
            // If the thread is interrupted, the state is set to stop pending
            if (Thread.currentThread().isInterrupted()) {
                logger.log(Level.SEVERE, "Thread interrupt requested");
                // The current iteration still completes; the loop condition ends the thread
                // afterwards.
                threadState = ModuleState.STOP_PENDING;
            }

            // Check for activity on the socket
            try {
                // The timeout keeps the loop checking its state and feeding the watchdog even when
                // no socket is ready.
                int ret = selector.select(SELECT_TIMEOUT_MS);
                if (ret == 0) {
                    try {
                        Thread.sleep(IDLE_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        // An interrupt during the idle sleep ends the loop at once, without the
                        // STOP_PENDING step.
                        logger.log(Level.SEVERE, "Interrupted", e);
                        // Aborting this selector
                        break;
                    }

                    checkTimeouts();
                    continue;
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Unexpected exception", ex);
                break;
            } catch (ClosedSelectorException ex) {
                logger.log(Level.SEVERE, "Unexpected closed selector exception", ex);
                break;
            }

            /*
             * Get the iterator of all selected keys from the selector.
             */
            Iterator<SelectionKey> iterator = null;
            try {
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                iterator = selectedKeys.iterator();
            } catch (ClosedSelectorException ex) {
                logger.log(Level.SEVERE, "Unexpected closed selector exception", ex);
                break;
            }

            // Loop through all available (ready) keys
            while ((iterator != null) && iterator.hasNext()) {

                SelectionKey key = iterator.next();
                // The selector never removes handled keys from the selected set; without this
                // removal the same key would be handled again after the next select().
                iterator.remove();
                /*
                 * Check if it is still valid
                 */
                if (!key.isValid()) {
                    // Skips keys cancelled earlier in this pass, for example by closeClientKey().
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> properties = (Map<String, Object>) key.attachment();
                // A key registered without a SOCKET_TYPE is only logged and stays registered.
                String socketType = (String) properties.get(SOCKET_TYPE);

                try { //Socket might be cancelled underway...
                    // readyOps() throws CancelledKeyException for a key cancelled meanwhile; the
                    // catch below keeps one such key from ending the loop.
                    int readyOps = key.readyOps();
                    if (socketType == null) {
                        logger.severe("Null socket type: "+ socketType);
                    } else switch (socketType) {
                        case SERVER:
                            /* Handle incoming connection */
                            if ((readyOps & SelectionKey.OP_ACCEPT) != 0) {
                                ServerSocketChannel serverSocket = (ServerSocketChannel) key.channel();
                                try {
                                    // In non-blocking mode accept() returns null when no
                                    // connection is pending.
                                    SocketChannel clientSocket = serverSocket.accept();
                                    if (clientSocket != null) {
                                        incomingClient(getServer(key), clientSocket);
                                    }
                                } catch (ClosedChannelException ex) {
                                    logger.log(Level.WARNING, "Connection closed", ex);
                                } catch (IOException ex) {
                                    logger.log(Level.SEVERE, "Exception occured", ex);
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Unexpected exception", ex);
                                }

                            }
                            break;
                        case CLIENT_CLIENT:
                            // Connect and read readiness are checked independently, so both can be
                            // handled in the same pass.
                            if ((readyOps & SelectionKey.OP_CONNECT) != 0) {
                                try {
                                    clientFinishConnect(key);
                                } catch (IOException e) {
                                    SocketChannel sock = (SocketChannel) key.channel();
                                    SocketAddress addr = sock.socket().getRemoteSocketAddress();
                                    logger.log(Level.FINE, "Exception finishing connect: " + TcpBase.sockId(addr, sock) + ": " + e);
                                } catch (Exception e) {
                                    SocketChannel sock = (SocketChannel) key.channel();
                                    SocketAddress addr = sock.socket().getRemoteSocketAddress();
                                    logger.log(Level.SEVERE, "Unexpected exception finishing connect: " + TcpBase.sockId(addr, sock) + ": " + e);
                                }
                            }
                            if ((readyOps & SelectionKey.OP_READ) != 0) {
                                // Outgoing connections are identified to the processor by remote
                                // address, accepted ones by their SocketChannel.
                                processData(key, true);
                            }
                            break;
                        case SERVER_CLIENT:
                            if ((readyOps & SelectionKey.OP_READ) != 0) {
                                processData(key, false);
                            }
                            break;
                        default:
                            logger.severe("Invalid socket type: "+ socketType);
                            break;
                    }
                } catch (CancelledKeyException e) {
                    logger.warning("A selector key was already cancelled");
                }
            }

            checkTimeouts();
        }

        // If we're no longer started but still registered, unregister
        if (threadState != ModuleState.STARTED && watchDog != null) {
            watchDog.unregister(getKey());
        }
        // STOPPED is set before the selector is closed.
        threadState = ModuleState.STOPPED;
        logger.info("Thread stopped");
        try {
            selector.close();
        } catch (IOException e) {
            logger.severe("Error closing selector: "+ e);
        }
    }


    /**
     * Processes incoming data and calls the message processor.
     * <p>
     * If an I/O error occurrs, the client will be issued to perform disconnect handling.
     *
     * @param clientKey the selection key of the client channel that has been flagged.
     * @param useAddrAsConnId if true, socket's remote address is used as connection identifier in the message processor, otherwise the socket itself
     */
    private void processData(SelectionKey clientKey, boolean useAddrAsConnId) {
        // Reads what is available, hands complete data to the processor, and closes the key on end
        // of stream or error. crash is true only for MessageException and unexpected exceptions.
        SocketChannel sock = (SocketChannel) clientKey.channel();

        SocketAddress addr = sock.socket().getRemoteSocketAddress();
        ByteBuffer bb = (ByteBuffer) getKeyProperty(clientKey, BUFFER);
        if (bb == null) {
            logger.log(Level.SEVERE, "Unexpected exception " + TcpBase.sockId(addr, sock) + ": Socket buffer is null.");
        }
        Object connId;
        if (useAddrAsConnId) {
            connId=addr;
        } else {
            connId=sock;
        }

        try {
            // Appends after the bytes already buffered; returns -1 at end of stream and 0 when
            // nothing was available.
            int size = sock.read(bb);
            DataProcessor processor = (DataProcessor) getKeyProperty(clientKey, PROCESSOR);
            if (size < 0) {
                String msg = "Negative size - socket was closed by peer: " + addr;
                // Drops any partial message state; the IOException below leads to a normal
                // disconnect (crash = false).
                processor.reset();
                throw new IOException(msg);
            }
            if (size > 0) {
                if (logger.isLoggable(Level.FINEST)) logger.finest("Incoming data: "+TcpBase.sockId(addr, sock));

                // Do we have enough bytes before parsing the message?
                if (processor.getExpected() <= bb.position()) {
                    // Switches to reading for the processor; compact() afterwards moves unconsumed
                    // bytes to the front and returns to write mode. Example: 10 bytes buffered and
                    // 6 consumed leaves 4 bytes at the start, position 4.
                    bb.flip();
                    try {
                        processor.incommingData(connId, bb);
                    } catch (MessageException ex) {
                        logger.severe("Error parsing message data "+TcpBase.sockId(addr, sock)+": "+ex);
                        processor.reset();
                        throw ex;
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error parsing message data "+TcpBase.sockId(addr, sock), ex);
                        processor.reset();
                        // Processor failures other than MessageException are wrapped, so they
                        // close the key as a normal disconnect.
                        throw new IOException(ex);
                    }
                    bb.compact();
                } else if (processor.getExpected() > bb.capacity()) {
                    // An expected size above the 4000-byte capacity can never be met; this runtime
                    // exception reaches the generic catch and closes the key with crash = true.
                    throw new BufferOverflowException();
                }
            }
        } catch (ClosedChannelException ex) {
            // Caught before IOException because ClosedChannelException is a subclass of it.
            logger.warning("Connection is closed "+TcpBase.sockId(addr, sock)+": "+ex);
            closeClientKey(clientKey, false);
        } catch (IOException ex) {
            logger.info("Connection was closed "+TcpBase.sockId(addr, sock)+" "+ex);
            closeClientKey(clientKey, false);
        } catch (MessageException ex) {
            logger.info("Communication error "+TcpBase.sockId(addr, sock)+" "+ex);
            closeClientKey(clientKey, true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected exception "+TcpBase.sockId(addr, sock), ex);
            closeClientKey(clientKey, true);
        }
    }


    /**
     * Cleans up the socket and runs error handling of TCP client or server.
     *
     * @param clientKey the selection key to close
     * @param crash true if it was an error, false if it was a normal disconnect / connection loss
     */
    protected void closeClientKey(SelectionKey clientKey, boolean crash) {
        // The key is cancelled and the channel closed before the owner is notified, so the owner
        // never sees a live channel here.
        clientKey.cancel();
        // "instance" is the same key as INSTANCE.
        TcpBase base=(TcpBase)getKeyProperty(clientKey, "instance");
        
        SocketChannel sock=(SocketChannel)clientKey.channel();
        try {
            sock.close();
        } catch (IOException e) {
            //Ignore
        }
        base.handleCloseKey(sock, crash);
    }


    @Override
    public String getKey() {
        return "tcp-selector";
    }

    @Override
    public ModuleState state() {
        return threadState;
    }

    /**
     * Resolve a property from the attachment-map of a SelectionKey.
     *
     * @param key the selection key
     * @param propName the key of the property in the map
     * @return the object hold by the map on the key-property element
     */
    private Object getKeyProperty(SelectionKey key, String propName) {
        @SuppressWarnings("unchecked")
        Map<String, Object> props = (Map<String, Object>) key.attachment();
        return props.get(propName);
    }


    /*
     * Helper Methods
     */
    /**
     * Resolve the TcpClient instance stored in the attachment of the key.
     *
     * There is a mapping between key and client.
     * Each client instance is associated to one instance of Key//SocketChannel.
     *
     * @param key the selection key
     * @return the associated TcpClient
     */
    private TcpClient getClient(SelectionKey key) {
        return (TcpClient) getKeyProperty(key, INSTANCE);
    }


    /**
     * Resolve the TcpServer instance stored in the attachment of the key.
     *
     * @param key the selection key
     * @return the associated TcpServer
     */
    private TcpServer getServer(SelectionKey key) {
        return (TcpServer) getKeyProperty(key, INSTANCE);
    }


    /**
     * Returns the selection key for the given socket channel in this selectors context.
     *
     * @param clientChannel client socket
     * @return key within the context of this selector, or null if it is not registered with this selector
     */
    public SelectionKey getSelectionKey(SocketChannel clientChannel) {
        // Returns null when the channel was never registered with this selector.
        return clientChannel.keyFor(selector);
    }


    /**
     * Registers the given socket channel with the internal thread selector.
     *
     * @param socket socket to associate with this selector instance
     * @param ops valid operations in the interest set
     * @param properties the map of properties to bind the key with, see {@link #getKeyProperty(SelectionKey, String)}.
     * @return the selection key of the registered channel
     * @throws ClosedChannelException if the channel is closed
     */
    public SelectionKey registerSocket(SelectableChannel socket, int ops, Map<String, Object> properties) throws ClosedChannelException {
        // The channel must already be non-blocking. run() reads SOCKET_TYPE and INSTANCE from the
        // map, and sockets that are read also need BUFFER and PROCESSOR.
        return socket.register(selector, ops, properties);
    }

}
