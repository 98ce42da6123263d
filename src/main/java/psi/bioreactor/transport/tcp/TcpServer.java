package psi.bioreactor.transport.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;

/**
 * TCP server that accepts client connections through the selector thread and can send data to them.
 *
 */
public class TcpServer extends TcpBase {
	private static final Logger logger = Logger.getLogger(TcpServer.class.getName());

	private int port;
	
	/**
	 * Keyed by the SocketChannel itself, with the same object as value. The map is synchronized,
	 * but iterating it must hold its lock.
	 */
	private Map<Object, SocketChannel> incomingClients;

	/**
	 * Create a server that will wait for connections.
	 *
	 * @param port
	 *            The port to listen on
	 * @param tcpSelector
	 *            The selector to register with
	 */
	public TcpServer(int port, TcpSelector tcpSelector) {
		super(tcpSelector);
		this.port = port;
		incomingClients=Collections.synchronizedMap(new HashMap<Object, SocketChannel>());
	}

	/* (non-Javadoc)
	 * @see psi.bioreactor.transport.tcp.TcpBase#getKey()
	 */
	@Override
	public String getKey() {
		return "tcp-" + port;
	}
	
	/* (non-Javadoc)
	 * @see psi.bioreactor.transport.tcp.TcpBase#getConnId()
	 */
	@Override
	public Object getConnId() {
		// The port serves as the connection id of the listening server; clients are identified by
		// their channels.
		return port;
	}

	/* (non-Javadoc)
	 * @see psi.bioreactor.transport.tcp.TcpBase#connIds()
	 */
	@Override
	public Collection<Object> connIds() {
		// The copy is taken under the map's lock, so it is a consistent snapshot.
		return new ArrayList<Object>(incomingClients.values());
	}
	
	/**
	 * Retrieve the port this TCP server listens on.
	 * @return the port
	 */
	public int getListeningPort() {
		return port;
	}

	@Override
	public void startup() throws ModuleException {
		logger.info("TCP server bind: " + getKey() + "...");
		// Checked before binding, so no port is bound while accepted connections would have no
		// processor factory.
		if (factory==null) throw new ModuleException("Message processor factory not set: "+getKey());
		notifyChanged(new StatusEvent(this, "created", null));

		// A failed bind or register is rethrown as ModuleException, and the state is not set to
		// STARTED.
		connect();
		// Set the state on started
		state = ModuleState.STARTED;
	}

	@Override
	public void shutdown() throws ModuleException {
		logger.info("TCP server shutdown: " + getKey() + "...");
	
		notifyChanged(new StatusEvent(this, "destroyed", null));

		disconnect();
		// Set the state of the module
		state = ModuleState.STOPPED;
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
	public void disconnect() throws ModuleException {
	}

	@Override
	public void reconnect() throws ModuleException {
	}

	/**
	 * Register this module with the selector thread.
	 *
	 * @throws IOException
	 *             Error while registering
	 */
	public void register() throws IOException {
		// Create a new server socket channel
		ServerSocketChannel channel = ServerSocketChannel.open();
		try {
        // SO_REUSEADDR only affects a bind that follows it, so it is set first.
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        // Binds the wildcard address on the configured port.
        channel.socket().bind(new InetSocketAddress(getListeningPort()));
		// Must be non-blocking before it is registered with the selector.
		channel.configureBlocking(false);
		} catch (IOException e) {
			channel.close();
			throw e;
		}
	    
		// Register the interest to this channel
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(TcpSelector.SOCKET_TYPE, TcpSelector.SERVER);
		properties.put(TcpSelector.INSTANCE, this);
		
		//Default: wait for incoming client connections
		tcpSelector.registerSocket(channel, SelectionKey.OP_ACCEPT, properties);
		if (logger.isLoggable(Level.FINE))
            logger.fine("Server registered on port: " + getListeningPort());
	}

	@Override
    public void sendData(Object connId, ByteBuffer bb) throws IOException, InterruptedException {
        // connId must be a SocketChannel, the id that processData() passes for accepted
        // connections; any other type throws ClassCastException.
        SocketChannel socket = (SocketChannel)connId;
        writeDataToSocket(socket, bb);
    }
	
	/**
	 * Send data to all connected clients.
	 * 
	 * Parameter for excluding a socket channel from receiving the message is optional.
	 * 
	 * @param excludeConnId the identity of the socket channel that should be excluded from receiving the message
	 * @param bb the buffer
	 * @throws IOException error sending data to peer
	 * @throws InterruptedException thread was interrupted
	 */
	private void sendDataInt(Object excludeConnId, ByteBuffer bb) throws IOException, InterruptedException {
		IOException ioEx=null;
		// Holds the map lock for the whole iteration, so additions and removals from the selector
		// thread wait until sending is done.
		synchronized(incomingClients) {
			for (Map.Entry<Object,SocketChannel> entry : incomingClients.entrySet()) {
				SocketChannel socket=entry.getValue();
				SelectionKey key=tcpSelector.getSelectionKey(socket);
				// Skips channels whose key is missing or cancelled and the excluded channel. The
				// exclusion is compared with the channel, so a null id excludes nothing.
				if (key!=null && key.isValid() && !key.channel().equals(excludeConnId)) {
					try {
						writeDataToSocket(socket, bb);
					} catch (IOException ex) {
	                    // The remaining clients still receive the data after one write fails; only
	                    // the first exception is rethrown.
	                    if (ioEx==null) {
	                        ioEx=ex;
	                    }
					}
				}
			}
		}
		if (ioEx!=null) {
		    throw ioEx;
		}
	}
	
	/* (non-Javadoc)
	 * @see psi.bioreactor.transport.tcp.TcpBase#sendDataToAll(java.nio.ByteBuffer)
	 */
	@Override
	public void sendDataToAll(ByteBuffer bb) throws IOException, InterruptedException {
		sendDataInt(null, bb);
	}
	
	/* (non-Javadoc)
	 * @see psi.bioreactor.transport.tcp.TcpBase#sendDataToAllBut(java.lang.Object, java.nio.ByteBuffer)
	 */
	@Override
	public void sendDataToAllBut(Object excludeConnId, ByteBuffer bb) throws IOException, InterruptedException {
		sendDataInt(excludeConnId, bb);
	}

	/* (non-Javadoc)
	 * @see psi.bioreactor.transport.tcp.TcpBase#getProcessor(java.lang.Object)
	 */
	@Override
	public DataProcessor getProcessor(Object connId) {
	    // Only SocketChannel ids resolve to a processor; any other id returns null.
	    if (connId instanceof SocketChannel) {
	        SocketChannel clientChannel=(SocketChannel)connId;
	        SelectionKey key=tcpSelector.getSelectionKey(clientChannel);
	        @SuppressWarnings("unchecked")
            Map<String, Object> props = (Map<String, Object>) key.attachment();
	        return (DataProcessor)props.get(TcpSelector.PROCESSOR);
	    } else {
	        return null;
	    }
	}
	
	/**
	 * Adds a key to the set of registered sender sockets.
	 * <p>
	 * The sockets can be used to send data.
	 * @param clientSocket the client socket
	 */
	public void addSenderSocket(SocketChannel clientSocket) {
		// Adding the same channel again just replaces the entry.
		incomingClients.put(clientSocket, clientSocket);
	}

	/**
	 * Removes a key from the set of registered sender sockets.
	 * 
	 * The sockets can no longer be used to send data without catching exceptions.
	 * @param clientSocket the client socket
	 */
	public void removeSenderSocket(SocketChannel clientSocket) {
		incomingClients.remove(clientSocket);
		// The disconnected event is sent even if the channel was not in the map.
		notifyChanged(new StatusEvent(this, "disconnected", clientSocket));
	}

    @Override
    public void handleCloseKey(SocketChannel sock, boolean crash) {
        // Called by the selector after the key was cancelled and the channel closed.
        removeSenderSocket(sock);
    }

    @Override
    public boolean tryNextSpeed() {
        // This server has no other speed to try, so it always returns false.
        return false;
    }

}
