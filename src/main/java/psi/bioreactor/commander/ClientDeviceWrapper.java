/*
 * Represents one device reached through a server connection: outgoing commands become "command"
 * packets addressed under the device's path, and a nested operation handler applies the server's
 * replies to the shared DeviceInfo and to two id-keyed definition maps. Callers first call
 * requestCommandDefinitions, which asks the server for definitions; when the "command-definitions"
 * packet arrives, the maps are rebuilt and the stored callback runs on the Swing event thread.
 * Name- and id-based sends, lookups and listings all read those maps, so they need the definitions
 * to have arrived. Sends return null at once, because no answer is awaited here.
 */
package psi.bioreactor.commander;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.ICommandSender;
import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.gui.commander.CommanderPanelBase;
import psi.bioreactor.core.scripting.device.IServerBase;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.message.packet.HierarchicalPacketListener;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.message.packet.PacketHandler;

public class ClientDeviceWrapper extends PacketHandler implements ICommandSender, ICommandScripter {
    private static final Logger logger = Logger.getLogger(ClientDeviceWrapper.class.getName());

    private DeviceInfo info;
    /**
     * The shown code only ever replaces these maps as a whole and never edits them in place, so
     * volatile is enough for readers on other threads. Both are null until the first definitions
     * packet arrives.
     */
    private volatile Map<Short,CommandDef> cmdDefs;
    private volatile Map<Short,CommandDef> answerDefs;
    /**
     * Callback from the latest requestCommandDefinitions call that had to ask the server. A later
     * request overwrites it, and it stays set after it has run.
     */
    private Runnable defsReceived;

    /**
     * The device as the server lists it (dev-list/list); its packets go to the device's path under
     * the parent listener.
     */
    public ClientDeviceWrapper(DeviceInfo info, HierarchicalPacketListener parentListener, Dispatcher<Packet,Packet> clientsDispatcher) {
        // The handler's name is the device key in brackets; for example, key dev1 gives "[dev1]".
        super("[" + info.getKey() + "]", parentListener, clientsDispatcher);
        this.info = info;
        // Incoming packets for this device go to DeviceOperationHandler.
        setMasterHandler(new DeviceOperationHandler());
    }

    /**
     * Linear scan of the command definitions by id that returns null when none matches. It reads
     * cmdDefs, so definitions must already have arrived.
     */
    private CommandDef findByIdNoThrow(short cmdId) {
        for (CommandDef def: cmdDefs.values()) {
            if (cmdId == def.getId()) {
                return def;
            }
        }
        return null;
    }

    /**
     * Same scan by exact, case-sensitive name. If two commands share a name, the first one met in
     * the map's iteration order wins.
     */
    private CommandDef findByNameNoThrow(String cmdName) {
        for (CommandDef def: cmdDefs.values()) {
            if (cmdName.equals(def.getName())) {
                return def;
            }
        }
        return null;
    }

    /**
     * Turns a missing name into CommandUnsupportedException, which the name-based send passes on
     * to its caller.
     */
    private CommandDef findByName(String cmdName) throws CommandUnsupportedException {
        CommandDef def = findByNameNoThrow(cmdName);
        if (def == null) {
            throw new CommandUnsupportedException("Command not found: "+cmdName);
        }
        return def;
    }

    @Override
    public void sendCommand(Object id, Object... pars) {
        sendPacketC("command", id, pars);
    }

    public DeviceIncomingMessage send(short id) throws CommandUnsupportedException {
        // The cast passes null as the whole parameter array, not a one-element array holding null.
        return send(id, (Object[])null);
    }

    public DeviceIncomingMessage send(short id, Object par1) throws CommandUnsupportedException {
        return send(id, new Object[] {par1});
    }

    public DeviceIncomingMessage send(short id, Object par1, Object par2) throws CommandUnsupportedException {
        return send(id, new Object[] {par1,par2});
    }

    public DeviceIncomingMessage send(short id, Object par1, Object par2, Object par3) throws CommandUnsupportedException {
        return send(id, new Object[] {par1,par2,par3});
    }

    public DeviceIncomingMessage send(short id, Object par1, Object par2, Object par3, Object par4) throws CommandUnsupportedException {
        return send(id, new Object[] {par1,par2,par3,par4});
    }

    public DeviceIncomingMessage send(short id, Object par1, Object par2, Object par3, Object par4, Object par5) throws CommandUnsupportedException {
        return send(id, new Object[] {par1,par2,par3,par4,par5});
    }

    @Override
    public DeviceIncomingMessage send(short id, Object... pars) throws CommandUnsupportedException {
        CommandDef def = cmdDefs.get(id);
        if (def == null)
            throw new CommandUnsupportedException("Command not found: "+id);

        CommanderPanelBase.SentCommand sent = new CommanderPanelBase.SentCommand(def,pars,false);
        onSend(sent);

        sendPacketC("command", def.getId(), pars);
        return null;
    }

    /**
     * Hook called before each send of a defined command. It is empty here, and subclasses can
     * override it to record or show the command.
     */
    protected void onSend(CommanderPanelBase.SentCommand sent) {}

    @Override
    public void sendNoWait(short id, Object... pars) throws CommandUnsupportedException {
        // Same as send, which already returns without waiting.
        send(id, pars);
    }

    public DeviceIncomingMessage send(String cmdName) throws CommandUnsupportedException {
        return send(cmdName, (Object[])null);
    }

    public DeviceIncomingMessage send(String cmdName, Object par1) throws CommandUnsupportedException {
        return send(cmdName, new Object[] {par1});
    }

    public DeviceIncomingMessage send(String cmdName, Object par1, Object par2) throws CommandUnsupportedException {
        return send(cmdName, new Object[] {par1,par2});
    }

    public DeviceIncomingMessage send(String cmdName, Object par1, Object par2, Object par3) throws CommandUnsupportedException {
        return send(cmdName, new Object[] {par1,par2,par3});
    }

    public DeviceIncomingMessage send(String cmdName, Object par1, Object par2, Object par3, Object par4) throws CommandUnsupportedException {
        return send(cmdName, new Object[] {par1,par2,par3,par4});
    }

    public DeviceIncomingMessage send(String cmdName, Object par1, Object par2, Object par3, Object par4, Object par5) throws CommandUnsupportedException {
        return send(cmdName, new Object[] {par1,par2,par3,par4,par5});
    }

    @Override
    public DeviceIncomingMessage send(String cmdName, Object... pars) throws CommandUnsupportedException {
        CommandDef def = findByName(cmdName);
        CommanderPanelBase.SentCommand sent = new CommanderPanelBase.SentCommand(def,pars,false);
        onSend(sent);
        sendPacketC("command", def.getId(), pars);
        return null;
    }

    @Override
    public void sendNoWait(String cmdName, Object... pars) throws CommandUnsupportedException {
        send(cmdName, pars);
    }

    @Override
    public void requestCommandDefinitions(Runnable callback) {
        if (cmdDefs == null || answerDefs == null) {
            defsReceived = callback;
            sendPacketC("get-command-definitions");
        }
        else if (callback != null) {
            if (!EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(callback);
            }
            else {
                callback.run();
            }
        }
    }

    /**
     * Drops the packet with an info log when no sender is set. Pings log at FINE and other
     * operations at FINEST, so FINE shows only ping traffic from this method, and arguments log
     * only at FINEST. A null path becomes a null path array in the Packet.
     */
    private void sendPacketA(Object connId, String operation, Object[] args) {
        List<String> path = path();
        if (sender == null) {
            logger.info("Sending packet but no sender "+path+":"+operation);
            return;
        }
        else {
            if (!"ping".equals(operation)) {
                 if (logger.isLoggable(Level.FINEST)) {
                     logger.finest("Sending packet "+path+":"+operation);
                 }
            }
            else {
                 if (logger.isLoggable(Level.FINE)) {
                     logger.fine("Sending packet "+path+":"+operation);
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Sending packet " + Arrays.deepToString(args));
            }
        }
        String[] p = path==null ? null : path.toArray(new String[path.size()]);
        Packet msg = new Packet(p, operation, args);
        sender.sendMessage(connId, msg);
    }

    @Override
    public void sendPacket(Object connId, String operation, Object... args) {
        sendPacketA(connId,operation,args);
    }

    @Override
    public Collection<CommandDef> commandDefinitions(boolean includeModCmds) {
        List<CommandDef> defs = new LinkedList<>(cmdDefs.values());
        if (includeModCmds) {
            // do nothing
        } else {
            Iterator<CommandDef> it = defs.iterator();
            while (it.hasNext()) {
                CommandDef def = it.next();
                if (def.isModifying()) {
                    it.remove();
                }
            }
        }
        Collections.sort(defs, new Comparator<CommandDef>() {
            public int compare(CommandDef o1, CommandDef o2) {
                return o1.getName().compareTo(o2.getName());
            }
        } );
        return defs;
    }

    @Override
    public CommandDef getDefinition(short id, boolean isCmd) {
        // isCmd picks the command map or the answer map, and an unknown id yields null.
        if (isCmd)
            return cmdDefs.get(id);
        return answerDefs.get(id);
    }

    @Override
    public CommandDef getDefinitionNoThrow(short id, boolean isCmd) {
        // Does not throw for an unknown id, since getDefinition already returns null.
        return getDefinition(id,isCmd);
    }

    @Override
    public String getName() {
        return info.name;
    }

    public void setName(String name) {
        // Writes straight into the shared DeviceInfo, so every holder of that object sees the new
        // name.
        info.name = name;
    }

    public String getType() {
        return info.getType();
    }

    @Override
    public String getKey() {
        return info.getKey();
    }

    @Override
    public IServerBase getServer() {
        // No server object is handed out from this wrapper.
        return null;
    }

    /**
     * Applies incoming packets: "command" packets are ignored, "id" and "status" update the
     * DeviceInfo, and "command-definitions" rebuilds both maps. Other operations are left
     * unhandled.
     */
    private class DeviceOperationHandler extends MasterPacketOperationHandler {
        @Override
        public void handlePacket(Object connId, String operation, ParBase par, boolean isError) {
            switch (operation) {
            case "command":
                break;
            case "id":
                info.setId(par.getInt());
                break;
            case "status": {
                    String status = par.getString();
                    info.status = status;
                }
                break;
            case "command-definitions":
                Map<Short,CommandDef> newCmdDefs = new HashMap<>();
                Map<Short,CommandDef> newAnswerDefs = new HashMap<>();
                // Each array item is deserialized into a CommandDef and filed by isCmd. If an id
                // appears twice, the later item is kept.
                for (ParBase item: par.getArray()) {
                    CommandDef def = new CommandDef();
                    def.deserialize(item);
                    if (def.isCmd())
                        newCmdDefs.put(def.getId(), def);
                    else
                        newAnswerDefs.put(def.getId(), def);
                }
                // answerDefs is published before cmdDefs, so a thread that reads the new cmdDefs
                // through the volatile field also sees the new answerDefs.
                answerDefs = newAnswerDefs;
                cmdDefs = newCmdDefs;

                // The callback runs on the event thread, as in requestCommandDefinitions. It is
                // not cleared, so a later definitions packet runs it again.
                if (defsReceived != null) {
                    if (!EventQueue.isDispatchThread()) {
                        EventQueue.invokeLater(defsReceived);
                    }
                    else {
                        defsReceived.run();
                    }
                }
                else {
                    logger.severe("No callback");
                }
                break;
            }
        }
    }

    @Override
    public void addWhoChangedListener(Runnable run) {
    }

    @Override
    public boolean isIdSupported(short cmdId) {
        return findByIdNoThrow(cmdId) != null;
    }

    @Override
    public boolean isNameSupported(String cmdName) {
        return findByNameNoThrow(cmdName) != null;
    }


}
