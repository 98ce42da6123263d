/*
 * Client-side dispatcher for the packet protocol over one transport. The constructor creates a
 * PacketPinger for the transport's connection id and shares it with the sender and the receiver,
 * both of which also receive the watchdog. It then passes the transport, sender and receiver to
 * initialize. Incoming bytes are turned into Packets by the PacketDataProcessor that
 * createProcessor returns.
 */
package psi.bioreactor.message.packet;

import psi.bioreactor.core.communication.dispatch.ClientMessageSender;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.dispatch.MessageReceiver;
import psi.bioreactor.core.communication.dispatch.MessageSender;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.watchdog.IWatchDog;

public class PacketClientDispatcher extends DispatcherBase<Packet, Packet> {
    private PacketPinger pinger;

    public PacketClientDispatcher(Transport transport, IWatchDog dog) {
        pinger = new PacketPinger(transport.getConnId());
        MessageSender<Packet> sender = new ClientMessageSender<>(transport, pinger, null, true, dog);
        MessageReceiver<Packet> receiver = new MessageReceiver<>(transport.getKey(), null, pinger, dog);
        initialize(transport, sender, receiver);
    }

    @Override
    public DataProcessor createProcessor() {
        return new PacketDataProcessor(this);
    }

    @Override
    public String getKey() {
        return "packet-client-dispatcher";
    }

    @Override
    protected PacketPinger getPinger() {
        return pinger;
    }

    /**
     * Returns null here rather than the transport's connection id.
     */
    @Override
    public Object getConnId() {
        return null;
    }

    @Override
    public String getProtocol() {
        return "packet";
    }
}
