/*
 * Turns a byte stream into Packets for a receiver. Each incoming buffer feeds the current partial
 * packet, and each completed packet is delivered and replaced by a fresh empty one.
 */
package psi.bioreactor.message.packet;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Receiver;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageException;

public class PacketDataProcessor implements DataProcessor {
    private static final Logger logger = Logger.getLogger(PacketDataProcessor.class.getName());
    private Packet packet;
    private Receiver<Packet> receiver;

    public PacketDataProcessor(Receiver<Packet> receiver) {
        this.receiver = receiver;
        reset();
    }

    @Override
    public int getExpected() {
        return packet == null ? 0 : packet.getExpected();
    }

    @Override
    public void incommingData(Object connId, ByteBuffer bb) throws MessageException {
        boolean received;
        // Loops because one buffer may hold several packets; it stops when the current packet
        // needs more bytes and keeps that partial packet for the next call.
        do {
            received = false;
            if (packet.deserialize(bb)) {
                receiver.receivedMessage(connId, packet);
                packet = new Packet();
                received = true;
            }
	} while(received);
    }

    @Override
    public void reset() {
        packet = new Packet();
    }
}
