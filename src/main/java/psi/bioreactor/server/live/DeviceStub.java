/*
 * Wraps one connection's Dispatcher and tracks its module state. It turns the dispatcher's status
 * events into status updates on the shared DeviceInfo. A "connected" event on a fresh stub
 * triggers startup. "handshaked" clears properties and counts an init step. Error, destroyed and
 * disconnected events reset the Initiator. Each of these events is then forwarded to the attached
 * Device, if any. When the Initiator finishes, the stub attaches itself to the device list,
 * becomes STARTED and announces "activated". Subclasses build outgoing commands through
 * prepareSend, which every send method uses.
 */
package psi.bioreactor.server.live;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.message.MessageListenerRegistry;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.module.Initiator;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.utils.Utilities;

public abstract class DeviceStub<T extends DeviceIncomingMessage, O extends DeviceOutgoingMessage>
        implements MessageListenerRegistry<T>, psi.bioreactor.core.module.Module, IIdentificable {
    private static final Logger logger = Logger.getLogger(DeviceStub.class.getName());

    private Device<T, O> device;

    /**
     * Counter shared by all stubs, handed out by nextAuxId and stored under "device.nextAuxId".
     */
    private static int auxId = 0x3fffffff;

    private final DeviceInfo info;
    private final String key;
    protected final Initiator init;
    private ModuleState state;
    private boolean changed;

    private DeviceListSubSystem deviceListSys;

    protected Dispatcher<T, O> hwDispatcher;

    private StubStatusListener statusListener;

    static {
        // Loads the stored counter once per class load; if the property is absent, the field's
        // initial value is kept.
        ConfigSession cfg = ConfigSession.getInstance();
        auxId = cfg.getIntProperty("device.nextAuxId", auxId);
    }

    @SuppressWarnings("unchecked")
    public DeviceStub(Dispatcher<?, ?> dispatcher) {
        // The cast is unchecked, so a dispatcher of other message types only fails later, when its
        // messages are used.
        hwDispatcher = (Dispatcher<T, O>) dispatcher;
        info = new DeviceInfo(dispatcher.getConnId());
        // The key is the connection id as text and never changes for this stub.
        key = info.getConnId().toString();
        // The Initiator calls afterInit when initialisation completes, which logs and hands over
        // to stubAfterInit.
        init = new Initiator() {

            @Override
            protected void afterInit() {
                String devKey = DeviceStub.this.getKey();
                DeviceStub.logger.info("DeviceStub " + Utilities.shortConnId(devKey) + " initialized");
                DeviceStub.this.stubAfterInit();
            }
        };
        statusListener = new StubStatusListener();
        state = ModuleState.CREATED;
    }

    protected void stubAfterInit() {
        if (deviceListSys != null) {
            deviceListSys.attachDevice(this);
        }
        state = ModuleState.STARTED;
        // This event goes back through the dispatcher to its listeners, including this stub's own
        // listener, which ignores "activated".
        hwDispatcher.notifyChanged(new StatusEvent(this, "activated", true));
        Device<?, ?> dev = getDevice();
        if (dev != null) {
            dev.deviceActivated();
        }
    }

    public final void setDeviceListSys(DeviceListSubSystem provider) {
        this.deviceListSys = provider;
    }

    public final Dispatcher<T, O> getDispatcher() {
        return hwDispatcher;
    }

    @SuppressWarnings("boxing")
    protected synchronized int nextAuxId() {
        //	find the next auxId not used by a known device stub and persist it
        synchronized (DeviceStub.class) {
            do {
                // Plain int arithmetic, so past Integer.MAX_VALUE the counter wraps to negative
                // values.
                auxId += 1;
            }
            while (deviceListSys != null && deviceListSys.getDeviceStubById(auxId) != null);
            ConfigSession cfg = ConfigSession.getInstance();
            cfg.setProperty("device.nextAuxId", Integer.valueOf(auxId));
            return auxId;
        }
    }

    public int getId() {
        return info.getId();
    }

    public String getGroupKey() {
        return info.groupKey;
    }

    public void setGroupKey(String id) {
        info.groupKey = id;
    }

    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return info.name;
    }

    public String getType() {
        return info.getType();
    }

    public Object getConnId() {
        return info.getConnId();
    }

    public Device<T, O> getDevice() {
        return device;
    }

    @SuppressWarnings("unchecked")
    public void startDevice(Device<?, ?> dev) {
        // The device is stored before startup, so it stays attached, and gets status events, even
        // if startup throws and only a log entry results.
        this.device = (Device<T, O>) dev;
        try {
            device.startup();
        }
        catch (ModuleException e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    public void stopDevice() {
        // Does nothing when no device is attached. Otherwise the reference is cleared even when
        // shutdown fails.
        if (device == null) return;
        try {
            device.shutdown();
        }
        catch (ModuleException e) {
            logger.warning("Error shutting down the device " + device.getKey() + ": " + e);
        }
        device = null;
    }

    @Override
    public ModuleState state() {
        return state;
    }

    @Override
    public void addMessageListener(MessageListener<T> listener) {
        hwDispatcher.addMessageListener(listener);
    }

    @Override
    public void removeMessageListener(MessageListener<T> listener) {
        hwDispatcher.removeMessageListener(listener);
    }

    @Override
    public void removeAllMessageListeners() {
        hwDispatcher.removeAllMessageListeners();
    }

    public boolean isReady() {
        return device != null && device.isReady();
    }

    protected boolean wasChanged() {
        return changed;
    }

    public void setChanged(boolean b) {
        changed = b;
    }

    protected void connectedStartup() {
        // Runs on every handshake, so the changed flag and the properties gathered on the previous
        // connection are discarded.
        setChanged(false);
        DeviceInfo info = getInfo();
        info.getProperties().clear();
    }

    @Override
    public void startup() throws ModuleException {
        // The state stays START_PENDING until the Initiator completes and stubAfterInit sets
        // STARTED.
        state = ModuleState.START_PENDING;
        logger.info("DeviceStub " + Utilities.shortConnId(getKey()) + " startup...");
        // The listener is registered before the dispatcher starts, so status events raised during
        // startup are not missed.
        hwDispatcher.addListener(statusListener);
        hwDispatcher.startup();
    }

    @Override
    public void shutdown() throws ModuleException {
        logger.info("DeviceStub " + Utilities.shortConnId(getKey()) + " shutdown...");
        state = ModuleState.STOP_PENDING;
        if (deviceListSys != null) {
            // Detaching comes first, so the device list stops offering this stub before the
            // connection goes down.
            deviceListSys.detachDevice(this);
        }
        hwDispatcher.shutdown();
        // The listener is removed only after the dispatcher shutdown, so events that shutdown
        // raises still reach handleDisconnected.
        hwDispatcher.removeListener(statusListener);
        state = ModuleState.STOPPED;
    }

    public void connect() throws ModuleException {
        hwDispatcher.connect();
    }

    public void disconnect() throws ModuleException {
        hwDispatcher.disconnect();
    }

    private class StubStatusListener implements StatusListener {

        @Override
        public void statusChanged(StatusEvent e) {
            // "error" and "destroyed" (raised by shutdown) are handled like "disconnected".
            // "activated" is raised by this stub itself and is ignored, as are unknown names.
            switch (e.getName()) {
                case "connected":
                    handleConnected();
                    break;
                case "handshaked":
                    handleHandshaked();
                    break;
                case "error":
                case "destroyed":
                case "disconnected":
                    handleDisconnected();
                    break;
                case "activated":
                    break;
            }
        }
    }

    protected void handleDisconnected() {
        String oldStatus = info.status;
        // The previous status is passed on, so the device can tell which state the connection was
        // lost from.
        info.status = "disconnected";
        init.reset(1);
        if (device != null) {
            device.deviceDisconnected(oldStatus);
        }
    }

    protected void handleConnected() {
        String oldStatus = info.status;
        info.status = "connected";
        // Startup happens lazily, on the first connection only; later reconnects find another
        // state and skip it.
        if (state() == ModuleState.CREATED) {
            try {
                startup();
            }
            catch (ModuleException ex) {
                logger.log(Level.SEVERE, "Error starting up device stub", ex);
            }
        }
        if (device != null) {
            device.deviceConnected(oldStatus);
        }
    }

    protected void handleHandshaked() {
        String oldStatus = info.status;
        info.status = "handshaked";
        connectedStartup();
        // Once the Initiator is ready, further handshakes no longer add init steps.
        if (!init.isReady()) {
            init.addInit();
        }
        if (device != null) {
            device.deviceHandshaked(oldStatus);
        }
    }

    public void sendMessage(Object id, Object... args) {
        O cmd;
        Object connId = getConnId();
        try {
            // A command that cannot be prepared is dropped without a log entry or an exception.
            cmd = prepareSend(connId, id, args);
        }
        catch (MessageException e) {
            return;
        }
        hwDispatcher.sendMessage(connId, cmd);
    }

    /**
     * Unlike sendMessage, a preparation failure is thrown to the caller, and the dispatcher's
     * reply is returned as a DeviceIncomingMessage.
     */
    public DeviceIncomingMessage sendMessageSync(Object id, Object... args) throws MessageException {
        Object connId = getConnId();
        O cmd = prepareSend(connId, id, args);
        @SuppressWarnings("unchecked")
        DeviceIncomingMessage msg = (DeviceIncomingMessage) hwDispatcher.sendMessageSync(connId, cmd);
        return msg;
    }

    public void sendMessageSyncNoWait(Object id, Object... args) throws MessageException {
        Object connId = getConnId();
        O cmd = prepareSend(connId, id, args);
        hwDispatcher.sendMessageSyncNoWait(connId, cmd);
    }

    public void sendInitMessage(Object id, Object... args) {
        O cmd;
        Object connId = getConnId();
        try {
            cmd = prepareSend(connId, id, args);
        }
        catch (MessageException e) {
            return;
        }
        // While initialisation is pending, each init message raises the Initiator's minimum by
        // one, so readiness waits for these commands too.
        if (!init.isReady()) {
            init.addMinInits(1);
        }
        // The "_init_" context flag marks the command as part of initialisation for whatever
        // handles it later.
        cmd.context().put("_init_", Boolean.TRUE);
        hwDispatcher.sendMessage(connId, cmd);
    }

    /**
     * Builds the concrete command for this connection; throwing MessageException rejects the send.
     */
    protected abstract O prepareSend(Object connId, Object id, Object... args) throws MessageException;

    public Object getSupportedCommands() {
        // No command list is exposed at this level.
        return null;
    }

}
