/*
 * Root of the listener tree, with an empty component. It authenticates each incoming packet before
 * passing it to the inherited inspectMessage for routing. It forwards connection open and close
 * events to the authentication object and never handles packets itself.
 */
package psi.bioreactor.message.packet;

import psi.bioreactor.core.authentication.Authentication;
import psi.bioreactor.core.communication.message.InvokeMode;

/**
 * Obsluga pakietów. Na wejściu pakiety i autentykacja.
 */
public class RootPacketListener extends HierarchicalPacketListener {
    private Authentication auth;
    public RootPacketListener(InvokeMode defaultInvokeMode, Authentication auth) {
        super("", defaultInvokeMode);
        this.auth = auth;
    }

    /**
     * Nadpisał metodę potomkarską. Teraz jeszcze weryfikacja.
     * @param in            Wejscie
     * @param components    Co jest po kropkach
     * @param idx           Index
     */
    @Override
    protected final void inspectMessage(Packet in, String[] components, int idx) {
        // With no authentication configured, packets are routed unchecked.
        if(auth != null) {
            try {
                auth.authenticate(in);
            } catch (Exception e) {
                // On any exception from authenticate, the error is answered through the
                // authentication object and the packet is not routed further.
                auth.sendResponse(in, components, e);
                return;
            }
        }
        super.inspectMessage(in, components, idx);
    }

    @Override
    public void receivedMessage(Packet in) {
        // The root only routes packets down the tree, so direct delivery to it is rejected.
        throw new UnsupportedOperationException("Not supported.");
    }


    @Override
    public void onClose(Object connId) {
        if(auth != null) {
            auth.onClose(connId);
        }
    }

    @Override
    public void onOpen(Object connId) {
        if(auth!=null) {
            auth.onOpen(connId);
        }
    }

}
