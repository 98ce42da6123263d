package psi.bioreactor.commander;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.dispatch.ListenerRegistry;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.plugin.PluginManager;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandClientDispatcher;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.plugin.ServerPlugin;
import psi.bioreactor.server.plugin.ServerPluginManager;
import psi.bioreactor.transport.serial.SerialClient;
import psi.bioreactor.transport.tcp.TcpClient;
import psi.bioreactor.transport.tcp.TcpSelector;

/**
 * Helper class for when working with / using the commander directly and not in
 * the context of the commander plugin. Connects to a device either directly via
 * serial port or via the DeviceServer to a TCP port.
 */
public class CommanderConnector implements ICommandScripter, ListenerRegistry<StatusListener> {

    private static final Logger logger = Logger.getLogger(CommanderConnector.class.getName());
    private final Object waitActivated = new Object();
    private DeviceStub<Command, Command> stub;
    private CommandClientDispatcher disp;
    /**
     * Written by the status listener when the device reports "activated" and polled by connect();
     * volatile so connect() sees the assignment after the wait lock is released.
     */
    private volatile DirectDeviceWrapper wrap;
    /**
     * Stays 0 for TCP connections, which tells the status listener to skip setSpeed().
     */
    private int speed;
    /**
     * Status listener registered on the dispatcher by the first connect() and reused afterwards.
     */
    private StubStatusListener stubListener;

    /**
     * Creates connector to the specified host and port.
     * @param config configuration file (config.xml)
     * @param addr server address
     */
    public CommanderConnector(String config, InetSocketAddress addr) {
        initialize(config);
        CommanderApp app = new CommanderApp();
        TcpSelector selector;
        try {
            selector = app.getTcpSelector();
        } catch (ModuleException ex) {
            // On this path disp stays null, so a later connect() fails with
            // IllegalArgumentException from createStubFromPlugin().
            DialogUtils.showErrorMessage("Error creating TCP selector");
            return;
        }
        Transport transport = new TcpClient(addr, selector);
        disp = new CommandClientDispatcher(transport, null);
    }

    /**
     * Creates the connector and initializes it to the specified device (serial
     * port name).
     * @param config configuration file (config.xml)
     * @param portName portNam (COM X or /dev/ttyUSB)
     */
    public CommanderConnector(String config, String portName) {
        // Serial connections default to 9600 baud.
        this(config, portName, 9600);
    }

    /**
     * Creates the connector and initializes it to the specified device (serial
     * port name).
     * @param config configuration file (config.xml)
     * @param portName port name (COM X or /dev/ttyUSB)
     * @param speed speed in baud
     */
    public CommanderConnector(String config, String portName, int speed) {
        initialize(config);
        this.speed = speed;
        Transport transport = new SerialClient(portName);
        disp = new CommandClientDispatcher(transport, null);
    }

    /**
     * The config file is loaded only once per process; later calls reuse the loaded session, but
     * command definitions are loaded on every call.
     */
    private void initialize(String config) {
        // Initialize config system by loading the specified config file
        ConfigSession cfg = ConfigSession.getInstance();
        // If the config is already loaded, don't load it again
        if (cfg == null) {
            cfg = ConfigSession.createInstance(config, false);
        }

        // Load command definitions from the folder specified in the config file
        String commands = cfg.getProperty("commands.dir", "commands");
        CommandDefs.initialize(commands, true);

        // The device stubs come from the plugins
        if (ServerPluginManager.getInstance().plugins() == null) {
            ServerPluginManager.getInstance().loadPlugins();
        }
    }

    /**
     * Connects to the specified device. Should be called ONLY after
     * adding status and others listeners
     * @param timeout - maximum duration (msec) for connection procedure
     * If a value of 0 is given, no timeout is applied.
     * @throws IOException if the connection cannot be established in the
     * given timeout
     * @throws InterruptedException
     */
    public void connect(int timeout) throws IOException, InterruptedException {

        // Stub implements functionality (logic) on the Server side, it commuicates using commands.
        // Create a stub that will handle all device functionality.
        DeviceStub<Command, Command> stub = createStubFromPlugin(disp);
        if (stub == null) {
            throw new IOException("No installed plugin accepted the connection.");
        }
        this.stub = stub;

        // Cleared so a wrapper from an earlier connection cannot end the wait early.
        wrap = null;

        // Registered before startup() so an "activated" status raised during startup is not
        // missed; listeners added later may also miss it.
        if (stubListener == null) {
            stubListener = new StubStatusListener();
            disp.addListener(stubListener);
        }
        try {
            // A startup failure is logged and reported as a failed connection.
            this.stub.startup();
        } catch (ModuleException ex) {
            logger.log(Level.SEVERE, null, ex);
            throw new IOException("Error connecting to the device.", ex);
        }

        // A negative timeout returns at once without waiting, leaving wrap null until activation.
        if (timeout >= 0) {
            int elapsed = 0;
            synchronized (waitActivated) {
                // Wait until the stub is activated
                while (wrap == null && (timeout == 0 || elapsed < timeout)) {
                    // Elapsed time counts 100 ms slices, not real time, so the limit rounds up:
                    // timeout 250 waits at most 3 slices (elapsed 300). With timeout 0 only
                    // activation or an interrupt ends the loop.
                    waitActivated.wait(100);
                    elapsed += 100;
                }
            }
            if (wrap == null) {
                // The device could not activate
                if (elapsed >= timeout) {
                    throw new IOException("Connection timed out.");
                } else {
                    throw new IOException("Error connecting to the device.");
                }
            }
        }
    }

    public void disconnect() throws Exception {
        try {
            // Shutdown errors are logged, not rethrown.
            this.stub.shutdown();
        } catch (ModuleException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void addListener(StatusListener listener) {
        // Listeners go straight to the dispatcher, so they must be added before connect() to see
        // the activation.
        disp.addListener(listener);
    }

    @Override
    public void removeListener(StatusListener listener) {
        disp.removeListener(listener);
    }

    @Override
    public void removeAllListeners() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeviceIncomingMessage send(String name, Object... params)
            throws CommandUnsupportedException, MessageException {
        // Valid only after activation; before that wrap is null.
        return wrap.send(name, params);
    }

    @Override
    public void sendNoWait(String name, Object... params) throws CommandUnsupportedException, MessageException {
        wrap.sendNoWait(name, params);
    }

    @Override
    public DeviceIncomingMessage send(short id, Object... params) throws CommandUnsupportedException, MessageException {
        return wrap.send(id, params);
    }

    @Override
    public void sendNoWait(short id, Object... params) throws CommandUnsupportedException, MessageException {
        wrap.sendNoWait(id, params);
    }

    @Override
    public boolean isIdSupported(short id) {
        return wrap.isIdSupported(id);
    }

    @Override
    public boolean isNameSupported(String name) {
        return wrap.isNameSupported(name);
    }

    public String getType() {
        return wrap.getType();
    }

    private class StubStatusListener implements StatusListener {

        @Override
        public void statusChanged(StatusEvent e) {
            switch (e.getName()) {
                case "activated":
                    // Each activation replaces the wrapper, so a reactivated device gets a fresh
                    // one.
                    wrap = new DirectDeviceWrapper(stub);
                    if (speed > 0) {
                        wrap.setSpeed(speed);
                    }
                    // Notified under the same lock the waiter uses, so connect() wakes before its
                    // 100 ms slice ends.
                    synchronized (waitActivated) {
                        waitActivated.notifyAll();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates a stub using one of the installed plugins.
     *
     * @param dispatcher dispatcher to use by the stub
     * @return created stub, null if no stub was created
     */
    private DeviceStub<Command, Command> createStubFromPlugin(
            Dispatcher<Command, Command> dispatcher) {
        // Dispatcher cannot be null
        if (dispatcher == null) {
            throw new IllegalArgumentException("Dispatcher is null");
        }

        // Go through the list of available plugins until a plugin is found that takes the ownership
        // of the connection (i.e. creates a stub for it).
        // Lock the plugin manager so that the list of plugins doesn't change while taking
        PluginManager<ServerPlugin> mgr = ServerPluginManager.getInstance();
        synchronized (mgr) {
            // The first plugin that returns a stub owns the connection; later plugins are not
            // asked.
            for (ServerPlugin plugin : mgr.plugins()) {
                try {
                    DeviceStub<Command, Command> stub = plugin.createStub(dispatcher);

                    // Terminate if the stub was created (owned by this plugin)
                    if (stub != null) {
                        logger.info("Stub created: " + Utilities.shortConnId(dispatcher.getConnId())
                                + " " + dispatcher.getProtocol());
                        return stub;
                    }

                } catch (Exception | NoClassDefFoundError e) {
                    logger.severe("Exception in " + plugin.getName() + ".createStub(): " + e);
                }
            }
        }

        // If no plugins can take the control
        logger.warning("Stub NOT created: " + Utilities.shortConnId(dispatcher.getConnId())
                + " " + dispatcher.getProtocol());
        return null;
    }
}
