/*
 * Server-side dispatcher for the "packet" protocol. It builds a ClientMessageSender and a
 * MessageReceiver on the given transport, both sharing the watchdog, and hands them to initialize.
 * Incoming data is processed by a PacketDataProcessor bound to this dispatcher. It supplies no
 * pinger and reports a null connection id.
 */
package psi.bioreactor.message.packet;

import psi.bioreactor.core.communication.dispatch.ClientMessageSender;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.dispatch.MessageReceiver;
import psi.bioreactor.core.communication.dispatch.MessageSender;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.watchdog.IWatchDog;

/**
 * Dispatcher działający po stronie serwera. 
 */
public class PacketServerDispatcher extends DispatcherBase<Packet, Packet> {

    public PacketServerDispatcher(
            Transport transport, 
            IWatchDog watchDog
    ) {
        MessageSender<Packet>   sender   = new ClientMessageSender<>(transport, null, null, false, watchDog);
        // The receiver is keyed by the transport's key.
        MessageReceiver<Packet> receiver = new MessageReceiver<>(transport.getKey(), watchDog);
        // Both the sender and the receiver must exist before initialize is called, since they are
        // passed in together.
        initialize(transport, sender, receiver);
    }

    @Override
    public DataProcessor createProcessor() {
        return new PacketDataProcessor(this);
    }

    @Override
    public String getKey() {
        return "packet-server-dispatcher";
    }

    @Override
    protected PacketPinger getPinger() {
        // No pinger is supplied for this dispatcher.
        return null;
    }

    @Override
    public Object getConnId() {
        return null;
    }

    @Override
    public String getProtocol() {
        return "packet";
    }
}
