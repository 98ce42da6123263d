/*
 * Pinger for packet connections that reads the ping period and timeout from configuration and
 * creates ping packets addressed to "server".
 */
package psi.bioreactor.message.packet;

import psi.bioreactor.core.communication.dispatch.PingerImpl;
import psi.bioreactor.core.config.ConfigSession;

public class PacketPinger extends PingerImpl<Packet> {

    private final static int PACKET_PING_PERIOD_MS = 4000;

    public PacketPinger(Object connId) {
        super(connId);
        ConfigSession cfg = ConfigSession.getInstance();
            // The timeout defaults to twice the period that was actually read: with no settings it
            // is 4000 ms and 8000 ms, and with period 3000 and no timeout it is 6000 ms.
            pingPeriodMs   = cfg.getIntProperty("protocol.packet.pinger.period",  PACKET_PING_PERIOD_MS);
        timeoutPeriodMs = cfg.getIntProperty("protocol.packet.pinger.timeout", 2*pingPeriodMs);
    }

    /**
     * Tworzy pakiet ping.
     * @param detecting Wykrywanie zużycia połaczenia
     * @param perform Wykonanie
     * @return  Pakiet ping lub null
     */
    @Override
    public Packet createPingMessage(boolean detecting, boolean perform) {
        // The detecting flag is ignored; a packet is created only when perform is true, otherwise
        // null.
        if(perform) {
            return new Packet("server", "ping");
        } else {
            return null;
        }
    }
}
