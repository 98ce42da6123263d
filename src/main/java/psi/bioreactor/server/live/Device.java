package psi.bioreactor.server.live;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.common.IServiceInfoProvider;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.GroupInfo;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ComponentModule;
import psi.bioreactor.core.module.Initiator;
import psi.bioreactor.core.module.ModuleContainer;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.plugin.PluginManager;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.core.scripting.device.IDeviceSubSystem;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.firmware.FwDevices;
import psi.bioreactor.server.plugin.ServerPlugin;
import psi.bioreactor.server.plugin.ServerPluginManager;

/**
 * Basic Server-Side Device.
 *
 * <p>
 * Class is the core class which manages server-side of device.
 *
 * <p>
 * It supports three main parts:
 * <ul>
 * <li>channel for communication from Hardware to Server
 * <li>channel for communication from Client to Server to Hardware
 * <li>functional poll mechanism for updating of hardware settings based on hardware state
 *
 * </ul>
 */
public abstract class Device<T extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> extends PacketHandler
        implements IDevice, ComponentModule, IServiceInfoProvider {

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(Device.class.getName());

    /**
     * Key for override property
     */
    public static final String OVERRIDE = "_device_override";

    private DeviceInfo info;

    /**
     * Initializer of the device.<br>
     * The deivce is initialized when all sub-system inits complete.
     */
    protected final Initiator init;

    /**
     * Current state
     */
    private ModuleState state;

    /**
     * Serial number of device
     */
    protected String serNo;

    /**
     * Device message listener
     */
    protected MessageListener<T> messageListener;

    /**
     * Reference to device list system
     */
    protected DeviceListSubSystem deviceListSys;

    /**
     * A dispatcher for messages to device and messages from device.
     */
    protected DispatcherBase<T, O> hwDispatcher;

    /**
     * Device subsystems
     */
    protected ModuleContainer<DeviceSubSystem> subSystems;

    /**
     * Protocol version temporary override mode
     */
    private boolean protoOverride;

    /**
     * Timer watching for device long-time connect or disconnect
     */
    private DeviceConnectTimer connectTimer;

    public static final String INIT_CONTEXT_KEY = "_init_";
    public static final PropertyMap INIT_CONTEXT = new PropertyMap();
    static {
        INIT_CONTEXT.put(INIT_CONTEXT_KEY, true);
    }

    /**
     * Creates new instance of device
     * @param infoP DeviceInfo
     * @param devSys DeviceListSubSystem
     * @throws MessageException
     */
    public Device(DeviceInfo infoP, DeviceListSubSystem devSys) throws MessageException {
        super("[" + infoP.getKey() + "]", devSys);
        info = infoP;

        deviceListSys = devSys;
        messageListener = createHwMessageListener();

        subSystems = new ModuleContainer<DeviceSubSystem>(new DeviceSubSystem[0]);

        // moduleinitializer last parameter is number of minimum inits that must be done to go startup the module.
        init = new Initiator(1) {
            @Override
            protected void afterInit() {
                logger.info("Device initialized: " + Device.this + " (" + this + ")");
                state = ModuleState.STARTED;
                initialized();
                registerAccessories();

                Group group = getGroup();

                group.deviceReady(null, Device.this);

                notifySubSystemsReady();
                deviceListSys.sendPacketToAll("add-device", info);
            }
        };

        ConfigSession cfg = ConfigSession.getInstance();

        protoOverride = cfg.getDeviceBoolProperty(this, "protocolOverride", false);

        connectTimer = new DeviceConnectTimer(this);

        initSubSystems();

        state = ModuleState.CREATED;
    }

    /**
     * Sets a cast version of on hardware dispatcher.
     * @param dispatcher DispatcherBase
     */
    public void setHwDispatcher(DispatcherBase<?, ?> dispatcher) {
        hwDispatcher = (DispatcherBase<T, O>) dispatcher;
    }

    protected abstract MessageListener<T> createHwMessageListener() throws MessageException;

    /**
     * Registers default accessories of subsystems.
     */
    private void registerAccessories() {

        for (DeviceSubSystem sys : subSystems) {
            sys.registerAccessories();
        }
    }

    // ------------------------------------------------------------------------
    // SubSystems
    // ------------------------------------------------------------------------

    /**
     * Creates all subsystems.
     */
    protected abstract void initSubSystems();

    /**
     * Adds a subsystem.
     * @param sys DeviceSubSystem
     */
    protected void addSubSystem(DeviceSubSystem sys) {
        init.addMinInits(1);
        subSystems.add(sys);
        sys.initAnswerHandlers();
    }

    @Override
    public Collection<DeviceSubSystem> subSystems() {
        return subSystems.modules();
    }

    @Override
    public DeviceSubSystem getSubSystem(String key) {
        return subSystems.get(key);
    }

    @Override
    public <S extends IDeviceSubSystem> List<S> getSubSystems(Class<S> clazz) {

        List<S> list = new ArrayList<S>();
        for (DeviceSubSystem sys : subSystems) {
            if (clazz.isInstance(sys))
                list.add((S) sys);
        }
        return list;
    }

    // ------------------------------------------------------------------------
    // Accessories
    // ------------------------------------------------------------------------

    @Override
    public ServerAccessoryBase<?, ?> getAccessory(String accKey) {

        for (DeviceSubSystem sys : subSystems) {
            ServerAccessoryBase<?, ?> acc = sys.getAccessory(accKey);
            if (acc != null)
                return acc;
        }
        return null;
    }

    @Override
    public List<ServerAccessoryBase<?, ?>> accessories() {
        return accessories(null);
    }

    @Override
    public List<ServerAccessoryBase<?, ?>> accessories(Pattern pattern) {

        List<ServerAccessoryBase<?, ?>> list = new ArrayList<ServerAccessoryBase<?, ?>>();
        if (!init.isSoftReady()) {
            logger.warning("Querying accessories on non-ready device " + getKey());
            return list;
        }

        for (DeviceSubSystem sys : subSystems) {
            list.addAll(sys.accessories(pattern));
        }

        return list;
    }

    // ------------------------------------------------------------------------

    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public String getName() {
        return info.name;
    }

    @Override
    public Group getGroup() {
        return deviceListSys == null ? null : deviceListSys.getGroup(info.groupKey);
    }

    @Override
    public Server getServer() {
        return Server.getInstance();
    }

    public Object getConnId() {
        return info.getConnId();
    }

    @Override
    public String getKey() {
        return info.getConnId().toString();
    }

    public String getType() {
        return info.getType();
    }

    @Override
    public int getId() {
        return info.getId();
    }

    @Override
    public String getSn() {
        return serNo;
    }

    @Override
    public ModuleState state() {
        return state;
    }

    @Override
    public boolean isProtoOverride() {
        return protoOverride;
    }

    /**
     * Returns a transport connecting this dispatcher.
     * @return Transport
     */
    public Transport getTransport() {
        return hwDispatcher.getTransport();
    }

    // ------------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------------

    /**
     * Sends a command to device from a client.
     * @param cliConnId connection identifier of client
     * @param id command ID
     * @param args command arguments
     */
    public final void sendClientCommand(Object cliConnId, Object id, Object... args) {

        O cmd = prepareCommand(cliConnId, id, false, 3, args);
        sendCommandInt(cmd);
    }

    /**
     * Sends an initialization command to device.
     * @param id command ID
     * @param args command arguments
     */
    public final void sendInitCommand(Object id, Object... args) {

        O cmd = prepareCommand(null, id, false, 10, args);

        if (cmd != null) {
            if (!init.isReady())
                init.addMinInits(1);
            cmd.context().put(INIT_CONTEXT_KEY, true);
        }

        sendCommandInt(cmd);
    }

    /**
     * Sends a basic command to device without context.
     * @param id command ID
     * @param args command args
     */
    public final void sendCommand(Object id, Object... args) {

        O cmd = prepareCommand(null, id, false, 3, args);
        sendCommandInt(cmd);
    }

    /**
     * Sends an extended command
     * @param cliConnId
     * @param id
     * @param saveResult
     * @param context
     * @param args
     */
    public final void sendExtCommand(Object cliConnId, Object id, boolean saveResult, PropertyMap context, Object... args) {

        O cmd = prepareCommand(cliConnId, id, saveResult, 3, args);

        if (cmd != null && context != null)
            cmd.context().putAll(context);

        sendCommandInt(cmd);
    }

    /**
     * Sends a command synchronously to device
     * @param id
     * @param args
     * @return
     * @throws MessageException
     * @throws InterruptedException
     */
    public T sendCommandSync(Object id, Object... args) throws MessageException, InterruptedException {

        O cmd = prepareCommand(null, id, false, 1, args);
        T in = sendCommandInt(cmd);

        if (!hwDispatcher.isAsync()) {
            if (in == null)
                throw new MessageException("Response lost");

            hwDispatcher.waitProcessed(in);
        }

        return in;
    }

    /**
     * Creates an outgoing message (command) from its ID and its arguments
     * @param id message ID
     * @param args message arguments
     */
    protected abstract O createCommand(Object id, Object... args) throws Exception;

    /**
     * Prepares command to be send out from server to hardware
     */
    private O prepareCommand(Object cliConnId, Object id, boolean saveResult, int retryCount, Object... args) {

        O cmd = null;
        try {
            cmd = createCommand(id, args);
        } catch (Exception e) {
            logger.severe("Error creating command id=" + id + " to " + getKey() + ": " + e.toString());
        }

        if (cmd != null) {
            cmd.setRetryCount(retryCount);
            cmd.setSaveResult(saveResult);
            cmd.setClientConnId(cliConnId);
        }

        return cmd;
    }

    private T sendCommandInt(O cmd) {

        if (cmd == null)
            return null;

        if (!isAlive() && logger.isLoggable(Level.FINE)) {
            logger.fine("Device sending command NOT ALIVE: " + getKey());
        }

        if (hwDispatcher.isAsync()) {
            hwDispatcher.sendMessage(getConnId(), cmd);
            return null;
        } else {
            T ret = hwDispatcher.sendMessageSync(getConnId(), cmd);
            return ret;
        }
    }

    /**
     * Sends initialization commands as soon as they are prepared.
     */
    protected abstract void sendInitCommands() throws ModuleException;

    /**
     * Starts all subsystems
     */
    protected void startSubSystems() throws ModuleException {
        subSystems.startup();
    }

    @Override
    public void startup() throws ModuleException {

        if (state == ModuleState.STOPPED || state == ModuleState.CREATED) {
            state = ModuleState.START_PENDING;
        } else {
            logger.severe("Device " + getKey() + " cannot startup due to invalid state: " + state);
            return;
        }

        logger.info("Device " + getKey() + " startup...");

        init.reset();

        if (messageListener != null)
            hwDispatcher.addMessageListener(messageListener);

        setMasterHandler(new ClientPacketOperationHandler());

        addToParent();

        // create firmware info members
        createFwInfos();

        sendInitCommands();

        // end startup and let the init.afterInit to gently finish init
        addInit(null);
    }

    @Override
    public void shutdown() throws ModuleException {

        if (state == ModuleState.STOPPED || state == ModuleState.DESTROYED) {
            logger.severe("Device " + getKey() + " cannot shutdown due to invalid state: " + state);
            return;
        }
        logger.info("Device " + getKey() + " shutdown...");

        state = ModuleState.STOP_PENDING;

        if (messageListener != null)
            hwDispatcher.removeMessageListener(messageListener);

        removeFromParent();

        removeMasterHandler();

        deviceListSys.sendPacketToAll("remove-device", getKey());

        state = ModuleState.STOPPED;
        connectTimer.cancel();
    }

    /**
     * Increases inits. Used by subsystem to complete once they are inited.
     * @param sys
     */
    public void addInit(DeviceSubSystem sys) {

        if (sys != null)
            logger.info("Device addInit: " + this + ":" + sys.getKey() + " (" + init + ")");
        else
            logger.info("Device addInit: " + this + " (" + init + ")");

        init.addInit();
    }

    /**
     * Called when the dev is initialized (all subsystems inited)
     */
    protected void initialized() {
    }

    /**
     * Adds device connection/disconnection event to watchdog.
     */
    public void addExperimentEvent(WatchDogEventType type, String msg) {

        LiveExperimentSubSystem expSys = getGroup().getExperimentSys();
        if (expSys != null && expSys.isStarted()) {
            expSys.addEvent(type, msg);
        }
    }

    /**
     * Device connected event.
     */
    public void deviceConnected(String oldStatus) {

        if (!oldStatus.equals("connected")) {
            sendPacketToAll("status", "connected");
        }
    }

    /**
     * Called when device handshaked.
     */
    public void deviceHandshaked(String oldStatus) {

        if (!oldStatus.equals("handshaked")) {
            sendPacketToAll("status", "handshaked");
            addExperimentEvent(WatchDogEventType.INFO, "Device connected \"" + getName() + "\" #" + getId());

            connectTimer.connected(oldStatus);
        }
        connectTimer.resetDisconnectTime();

        for (DeviceSubSystem sys : subSystems)
            sys.deviceConnected();
    }

    /**
     * Called when device disconnected.
     */
    public void deviceDisconnected(String oldStatus) {

        if (!oldStatus.equals("disconnected")) {
            sendPacketToAll("status", "disconnected");
            addExperimentEvent(WatchDogEventType.WARNING, "Device disconnected \"" + getName() + "\" #" + getId());

            connectTimer.disconnected(oldStatus);
        }
        connectTimer.resetConnectTime();

        for (DeviceSubSystem sys : subSystems)
            sys.deviceDisconnected();
    }

    /**
     * Called when device is activated.
     * <p>
     * Resets all controlled accessories.
     */
    public void deviceActivated() {

        // device may not be inited yet, but it's ok
        if (init.isSoftReady()) {
            List<ServerAccessoryBase<?, ?>> accessories = accessories();
            // request a reset of each accessory
            for (ServerAccessoryBase<?, ?> acc : accessories) {
                acc.needReset(true);
            }
        }
    }

    /**
     * Sends email with device status change
     */
    void sendStatusEmail(String oldStatus, WatchDogEventType severity) {

        String message = createEmailString() +
                "The device is now " + getInfo().status + " (was " + oldStatus + ").";
        Server.getWatchDog().notifyUser("device", severity, message);
    }

    /**
     * Creates email string
     */
    @Override
    public String createEmailString() {

        Group group = getGroup();
        return "Group          : " + (group == null ? "N/A" : group.getName()) + "\n"
                + "Device         : " + getName() + " [id=" + getId() + "]\n\n";
    }

    /**
     * Returns is device alive (STARTED or START_PENDING state and device is in handshaked state)
     * @return
     */
    @Override
    public boolean isAlive() {
        return (state == ModuleState.STARTED || state == ModuleState.START_PENDING)
                && "handshaked".equals(getInfo().status);
    }

    /**
     * Returns is device in bootloader mode
     * @return boolean
     */
    public abstract boolean isBootloader();

    /**
     * Returns is device in user land mode.
     * @return boolean
     */
    public abstract boolean isUserland();

    /**
     * Notifies device sub-systems that device is initialized
     */
    private void notifySubSystemsReady() {

        for (DeviceSubSystem sys : subSystems) {
            sys.deviceInitialized();
        }
    }

    /**
     * Returns if init is ready
     * @return boolean
     */
    public boolean isReady() {
        return init.isReady();
    }

    /**
     * Returns is ready based on fullInit param. For fullInit=true returns same
     * as isReady(). For fullInit = false it returns the soft ready state of init.
     * @param fullInit boolean
     * @return boolean
     */
    public boolean isReady(boolean fullInit) {
        return fullInit ? init.isReady() : init.isSoftReady();
    }

    /**
     * Returns device properties.
     * @return Map<String,Object>
     */
    @Override
    public PropertyMap getProperties() {
        return info.getProperties();
    }

    /**
     * Sets device properties.<p>
     * @param propName String
     * @param propValue Object
     */
    public void setProperty(String propName, Object propValue) {
        info.setProperty(propName, propValue);
    }

    /**
     * Sends set name to hardware
     * @param name new device name
     */
    protected abstract void sendSetName(String name);

    /**
     * Sends set id to hardware
     * @param id int
     */
    protected abstract void sendSetId(int id);

    /**
     * Handle answer from hardware for commands not processed by subsystems.
     * @param connId Object
     * @param orig original outgoing message
     * @param answer incoming message
     */
    protected abstract boolean handleHwAnswer(Object connId, O orig, T answer);

    protected final void handleInitialization(DeviceOutgoingMessage cmd) {

        boolean initCmd = cmd != null && cmd.hasContext() && cmd.context().getBool(INIT_CONTEXT_KEY, false);

        if (initCmd && !init.isReady()) {
            addInit(null);
        }
    }

    /**
     * Creates device specific group, if user didn't set one.
     */
    protected void createImplicitGroup() {

        if (getGroup().isDefault()) {
            // create group 'unit-group"
            String groupName = getName() + "-group";

            Group group = deviceListSys.getGroupByName(groupName);
            if (group == null) {
                GroupInfo ginfo = new GroupInfo(groupName, getType());
                group = deviceListSys.addGroup(null, ginfo, new String[] {getKey()});
            }

            // readd current device to new group
            group.add(null, deviceListSys.getDeviceStub(getKey()));
            group.saveDevicesToSession(true);
        }
    }

    // ------------------------------------------------------------------------
    // Info
    // ------------------------------------------------------------------------

    @Override
    public String serviceInfo() {

        StringBuilder bld = new StringBuilder();
        String nam = getName();
        long idd = getId();
        String typ = getType();

        bld.append("Type: ").append(typ).append("\n");
        bld.append("Name: ").append(nam).append("\n");
        bld.append("Id: ").append(idd).append("\n");
        bld.append("\n");
        bld.append("Properties: ").append("\n");

        bld.append(" conn-id: ").append(getConnId()).append("\n");

        MyDecimalFormatter fmt = null;

        for (Map.Entry<String, Object> entry : getProperties().entrySet()) {

            Object val = entry.getValue();
            if (val instanceof Number) {

                if (fmt == null)
                    fmt = new MyDecimalFormatter("0.###");
                val = fmt.format(val);
            }

            bld.append(" ").append(entry.getKey()).append(": ").append(val).append("\n");
        }

        bld.append("\n");

        return bld.toString();
    }

    // ------------------------------------------------------------------------
    // Packet interface
    // ------------------------------------------------------------------------

    protected void handleClientPacket(Object connId, String operation, ParBase o, boolean isError) {
    }

    protected DeviceSubSystem createSubSystemFromPlugin(String sysName) {

        if (sysName == null)
            throw new IllegalArgumentException("sysName is null");

        PluginManager<ServerPlugin> mgr = ServerPluginManager.getInstance();
        synchronized (mgr) {
            for (ServerPlugin plugin : mgr.plugins()) {
                try {
                    DeviceSubSystem sys = plugin.createSubSystem(sysName, this);
                    if (sys != null)
                        return sys;
                } catch (Exception | NoClassDefFoundError e) {
                    logger.severe("Exception in " + plugin.getName() + ".createSubSystem(" + sysName + "): " + e);
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName() + " [" + getId() + "]";
    }

    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------

    /**
     * Handles a packet from client to device.
     */
    private class ClientPacketOperationHandler extends MasterPacketOperationHandler {

        @Override
        public void handlePacket(Object connId, String operation, ParBase o, boolean isError) {
            try {

                switch (operation) {

                case "get-name":  // get
                    sendPacket(connId, "name", getName());

                    break;

                case "set-name":  // set name
                    String name = o.getString();
                    sendSetName(name);

                    break;

                case "get-id":  // get
                    sendPacket(connId, "id", info.getId());
                    break;

                case "get-fw-info":
                    handleGetFw(connId, o);
                    break;

                case "fw-upgrade":

                    String fwTarget = o.getItem(0).getString();
                    String userFwId = o.getItem(1).getString();

                    addExperimentEvent(WatchDogEventType.INFO, "Device \"" + getName() + "\" #" + getId()
                            + " firmware upload started (" + fwTarget + ")");
                    handleFwUpgrade(connId, fwTarget, userFwId);
                    break;

                case "fw-cancel":

                    addExperimentEvent(WatchDogEventType.INFO,
                            "Device \"" + getName() + "\" #" + getId() + " firmware upload cancelled");
                    handleFwCancel(connId);
                    break;

                case "set-id": { // set id

                    int id = o.getItem(0).getInt();
                    sendSetId(id);

                    break;
                }

                case "get-proto-override":   // get proto override
                    sendPacket(connId, "proto-override", protoOverride);
                    break;

                case "set-proto-override":   // set proto override
                    protoOverride = o.getBool();
                    sendPacketToAll("proto-override", protoOverride);

                    ConfigSession cfg = ConfigSession.getInstance();
                    cfg.setDeviceProperty(Device.this, "protocolOverride", protoOverride);

                    addExperimentEvent(WatchDogEventType.WARNING,
                            "Device " + getName() + " protocol override set to " + protoOverride);

                    // set override for each subsystem
                    for (DeviceSubSystem sys : subSystems)
                        sys.setProtoOverride(protoOverride);

                    break;

                case "command": {

                    Object id = o.getItem(0).getValue();
                    PersonBase person = Server.getPerson(connId);

                    boolean hasAccess = person.hasAccess(Role.DEVELOPER)
                            || person.hasAccess(Role.WRITER) && Server.hasFeature(Feature.COMMANDER);

                    if (!hasAccess) {// needs developer or writer+feature account
                        sendPacket(connId, "#command", id, (short) 130, "license");
                        return;
                    }

                    if (!isReady()) {
                        sendPacket(connId, "#command", id, (short) 130, "Device not ready");
                        break;
                    }

                    ParBase parsObj = o.getItem(1);
                    if (!parsObj.isNull()) {
                        Object[] pars = new Object[parsObj.getArray().length];
                        int i = 0;
                        for (ParBase parObj : parsObj.getArray())
                            pars[i++] = parObj.getValue();

                        sendClientCommand(connId, id, pars);
                    } else {

                        sendClientCommand(connId, id);
                    }
                    break;
                }

                case "remove":

                    Object devConnId = getConnId();
                    if (devConnId instanceof InetSocketAddress) {
                        InetSocketAddress addr = (InetSocketAddress) devConnId;
                        try {
                            shutdown();
                        } catch (ModuleException e) {
                            logger.log(Level.SEVERE, "Device shutdown", e);
                        }
                        Server.getDeviceListSys().removeUserStub(addr);
                        deviceListSys.sendPacketToAll("remove-device", getKey());
                    } else {
                        sendPacket(connId, "#remove", "Not a TCP device: " + getKey());
                    }
                    break;

                default:
                    handleClientPacket(connId, operation, o, isError);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "", e);
            }
        }
    }

    /**
     * Initializes device state; does nothing by default.
     */
    public void initializeState() {
    }

    /**
     * Default accessory controlling function called periodically.
     * @param upTimeSec uptime in seconds.
     */
    public void doAction(int upTimeSec) {
    }

    /**
     * Wrapper method to do controls of accessories if device is alive.
     * @param upTimeSec
     */
    public final void doActionWrapper(int upTimeSec) {
        if (isAlive())
            doAction(upTimeSec);
    }

    // ------------------------------------------------------------------------
    // Firmware operations
    // ------------------------------------------------------------------------

    /**
     * Creates system firmwares
     */
    protected void createFwInfos() {
    }

    /**
     * Handles device software upgrade
     * @param connId Object
     * @param fwTarget String
     * @param userFwId String
     */
    protected void handleFwUpgrade(Object connId, String fwTarget, String userFwId) {
        // override me
    }

    /**
     * Handles cancel upgrade command
     */
    protected void handleFwCancel(Object connId) {
        // override me
    }

    /**
     * Gets device firmware version and send to client
     * @param connId Object
     * @param o
     */
    protected void handleGetFw(Object connId, ParBase o) {
        // override me
    }

    /**
     * Is firmware upgrade needed for the argument firmware target
     * @return boolean
     */
    public boolean needFwUpgrade(String fwTarget) {
        return false;
    }

    /**
     * Is firmware upgrade available for the argument firmware target.
     * @return boolean
     */
    public boolean availableFwUpgrade(String fwTarget) {
        return false;
    }

    /**
     * Sets firmware versions from upgrade firmware file.
     * @param fwDevices FwDevices
     */
    public void updateFwVersion(FwDevices fwDevices) {
    }
}
