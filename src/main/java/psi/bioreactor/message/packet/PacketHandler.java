/*
 * A node in a tree of packet listeners that sends packets addressed by its own path through a
 * Sender, and passes received packets and connection open and close events on to an optional
 * master operation handler. The sender is taken from the parent handler or given directly. Each
 * send method builds a Packet from path(), the operation name and the arguments. Without a sender,
 * sends are logged and dropped. The final receive, open and close methods delegate to
 * masterHandler, and access checks delegate to the server from getServer().
 */
package psi.bioreactor.message.packet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.dispatch.Sender;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.IAccessible;
import psi.bioreactor.core.scripting.device.IServerBase;

public abstract class PacketHandler extends HierarchicalPacketListener implements IAccessible {
    private final static Logger logger = Logger.getLogger(PacketHandler.class.getName());

    protected Sender<Packet> sender;
    private MasterPacketOperationHandler masterHandler;

    /**
     * Konstruktor bazowy.
     *
     * @param component Ścieżka podrzędna
     * @param parentHandler    Ściezka nadrzędna (lub z niej wynikająca, doklejana)
     */
    public PacketHandler(String component, PacketHandler parentHandler) {
        // Child handlers reuse the parent's sender, so a whole subtree shares one sender; with a
        // null parent the sender is null and every send only logs and returns.
        this(component, parentHandler, parentHandler == null ? null : parentHandler.getSender());
    }

    /**
     * Konstruktor bazowy.
     *
     * @param component           Ścieżka podrzędna
     * @param parentListener      Ściezka nadrzędna (lub z niej wynikająca, doklejana)
     * @param clientsDispatcher Jeśli podane to metody wysyłające są aktywne
     */
    public PacketHandler(String component, HierarchicalPacketListener parentListener, Sender<Packet> clientsDispatcher) {
        super(component, parentListener);
        this.sender = clientsDispatcher;
    }

    /**
     *
     * @return Nadawca pakietów
     */
    Sender<Packet> getSender() {
        return sender;
    }

    /**
     *
     * @return Serwer
     */
    public abstract IServerBase getServer();

    /**
     * Single-target send path used by sendPacketC and sendPacket; the packet's path is this node's
     * path at the time of sending.
     */
    private void sendPacketA(Object connId, String op, Object[] args) {
        List<String> path = path();
        if (sender == null) {
            logger.info("Sending packet but no sender " + path + ":" + op);
            return;
        }
        // Ping packets are logged one level lower than other operations, so periodic pings appear
        // only at FINEST and do not fill FINE logs.
        Level lev = Level.FINE;
        if("ping".equals(op)) {
            lev = Level.FINEST;
        }
        if(logger.isLoggable(lev)) {
            logger.log(lev, "Sending packet " + path + ":" + op);
        }
        if(logger.isLoggable(Level.FINEST)) {
            logger.finest("Sending packet " + Arrays.deepToString(args));
        }
        // A null path gives a null path array in the packet rather than an empty one.
        String[] pathA = path == null ? null : path.toArray(new String[path.size()]);
        Packet msg = new Packet(pathA, op, args);
        sender.sendMessage(connId, msg);
    }

    /**
     * Broadcast path; a null excludeConnId (from sendPacketToAll) excludes no connection. An
     * IOException from the sender is logged as severe and not rethrown, so callers never see a
     * failed broadcast.
     */
    private void sendPacketToAllA(Object excludeConnId, String op, Object[] args) {
        List<String> path = path();
        if (sender == null) {
            logger.info("Sending packet but no sender " + path + ":" + op);
            return;
        }
        String[] pathA = path == null ? null : path.toArray(new String[path.size()]);
        Packet msg = new Packet(pathA, op, args);
        try {
            sender.sendMessageToAllBut(excludeConnId, msg);
        } catch (IOException e) {
            // Raport
            logger.severe(e.toString());
        }
    }

    /** Wysyłanie bez wskazanego połączenia */
    public void sendPacketC(String op, Object... args) {
        // Sends with a null connection id through the single-target path.
        sendPacketA(null, op, args);
    }

    /** Wysyłanie pojedyncze do klienta - wrapper sender-a */
    public void sendPacket(Object connId, String op, Object... args) {
        sendPacketA(connId, op, args);
    }

    public void sendPacketToAll(String op, Object... args) {
        sendPacketToAllA(null, op, args);
    }

    public void sendPacketToAllBut(Object excludeConnId, String op, Object... args) {
        sendPacketToAllA(excludeConnId, op, args);
    }

    /**
     *
     * @return Dostępne klienki (client-server)
     */
    public Collection<Object> connIds() {
        return sender.connIds();
    }

    /** Udostępnianie master handlera */
    public void addOperationHandler(PacketOperationHandler handler) {
        // Without a master handler these calls do nothing, so operation handlers added before
        // setMasterHandler are not kept.
        if (masterHandler != null) {
            masterHandler.addOperationHandler(handler);
        }
    }

    public void removeOperationHandler(PacketOperationHandler handler) {
        if (masterHandler != null) {
            masterHandler.removeOperationHandler(handler);
        }
    }

    public void removeAllOperationHandlers() {
        if (masterHandler != null) {
            masterHandler.removeAllOperationHandlers();
        }
    }

    /**
     * The master handler takes this node's invoke mode and this node as parent before it is
     * stored. Replacing an existing master does not clear the operation handlers of the old one.
     */
    public void setMasterHandler(MasterPacketOperationHandler handler) {
        handler.setInvokeMode(invokeMode);
        handler.setParent(this);
        masterHandler = handler;
    }

    public void removeMasterHandler() {
        // Operation handlers are cleared on the master before the reference is dropped, so the
        // detached master keeps no handlers.
        removeAllOperationHandlers();
        masterHandler = null;
    }

    /**
     * Przekazuje pakiet do master handlera.
     * @param packet Odbierany pakiet
     */
    @Override
    public final void receivedMessage(Packet packet) {
        Object connId = packet.getConnId();
        String op = packet.getOperation();
        ParBase ret = packet.getParams();
        if(masterHandler!=null) {
            Level lev = Level.FINE;
            if("ping".equals(op)) {
                lev = Level.FINEST;
            }
            if(logger.isLoggable(lev)) {
                logger.log(lev, "Incoming packet " +  Arrays.toString(packet.getPath()) + ":" + op);
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.finest("Incoming packet " +  ret);
            }
            // Only the connection id, operation and parameters are passed on; the packet path is
            // not.
            masterHandler.receivePacket(connId, op, ret);
        } else {
            // Without a master handler an incoming packet is logged as a warning and discarded.
            logger.warning("No master operation handler for packet " +  Arrays.toString(packet.getPath()) + ":" + op);
        }
    }


    @Override
    public final void onClose(Object connId) {
        // Without a master handler, open and close events are ignored.
        if(masterHandler!=null) {
            masterHandler.onClose(connId);
        }
    }

    @Override
    public final void onOpen(Object connId) {
        if(masterHandler!=null) {
            masterHandler.onOpen(connId);
        }
    }

    @Override
    public boolean hasAccess(Role accessRole) {
        IServerBase server = getServer();
        // Access is refused when no server is available.
        return server != null && server.hasAccess(accessRole);
    }
    
    @Override
    public String toString() {
        // Returns only this node's own component, not the full path.
        return getComponent();
    }
}
