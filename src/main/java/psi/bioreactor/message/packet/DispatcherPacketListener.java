/*
 * Entry point for incoming packets: it accepts every packet and hands it to the root of a
 * HierarchicalPacketListener tree, which routes it downward by its path components.
 */
package psi.bioreactor.message.packet;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageListener;

public final class DispatcherPacketListener implements MessageListener<Packet> {
	private static final Logger logger = Logger.getLogger(DispatcherPacketListener.class.getName());	
	private HierarchicalPacketListener listener;

	public DispatcherPacketListener(HierarchicalPacketListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final boolean interested(Packet in) {
		return true;
	}

	@Override
	public void receivedMessage(Packet in) {
		String[] path = in.getPath();
        if(logger.isLoggable(Level.FINE)){
            logger.fine("Root received message: " + Arrays.toString(path) + ":" + in.getOperation());
        }		
		// Index 0 means no path component has been matched yet, so the root itself is never
		// compared against the path.
		listener.inspectMessage(in, path, 0);
	}
}
