/*
 * Starts the commander. main builds the configuration from a file and the arguments, loads server
 * plugins and command definitions, and then either opens the Swing view or runs from the command
 * line. On the command line it logs in to a server over TCP when a server address was given;
 * otherwise it opens each configured device through a dispatcher and a stub made by a plugin. When
 * a stub reports activation, the device is bound into the script engine and the configured script
 * runs on its own thread. The stub field holds the most recently started stub, and the
 * listener-registry methods forward to it.
 */
package psi.bioreactor.commander;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.message.MessageListenerRegistry;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.gui.GUI;
import psi.bioreactor.core.gui.virtualkey.VirtualKeyboard;
import psi.bioreactor.core.gui.scripting.ScriptFileUtils;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.plugin.PluginManager;
import psi.bioreactor.core.scripting.ScriptExecutor;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandClientDispatcher;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.message.packet.PacketClientDispatcher;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.plugin.ServerPlugin;
import psi.bioreactor.server.plugin.ServerPluginManager;
import psi.bioreactor.transport.serial.SerialClient;
import psi.bioreactor.transport.tcp.TcpClient;
import psi.bioreactor.transport.tcp.TcpSelector;

public class CommanderApp implements MessageListenerRegistry<Command> {
    private static final Logger logger = Logger.getLogger(CommanderApp.class.getName());

    /**
     * Per-user folder .bioreactor in the home directory. main creates its logs subfolder there,
     * and the GUI keeps its script-file setting there.
     */
    private static final File initDir;
    static {
        String home = System.getProperty("user.home");
        initDir = new File(home, ".bioreactor");
    }

    /**
     * Set only by connectServer; this is the dispatcher for the server-login path.
     */
    PacketClientDispatcher dispatcher;

    /**
     * Last stub started by startupStub. It is null until then, so the listener-registry methods
     * need a started stub.
     */
    DeviceStub<Command,Command> stub;
    /**
     * Runs the script, which sees the bindings added here: theLogger at construction and theDevice
     * on activation.
     */
    ScriptExecutor executor = new ScriptExecutor("commander", null, null);
    /**
     * Created lazily by getTcpSelector and shared by every TCP transport this class creates.
     */
    private TcpSelector tcpSelector;


    private class StubStatusListener implements StatusListener {
        private final DeviceStub<Command,Command> devStub;

        StubStatusListener(DeviceStub<Command,Command> devStub) {
            this.devStub = devStub;
        }

        @Override
        public void statusChanged(StatusEvent e) {
            // Only "activated" does real work, and "error" falls through to the disconnected
            // message.
            switch (e.getName()) {
            case "connected":
                break;
            case "handshaked":
                System.out.println("Device handshaked");
                break;
            case "activated":
                System.out.println("Device activated");
                    // The device must be bound as "theDevice" before startScript, because the
                    // script reads that binding. The script runs on its own thread: this one
                    // delivers the device's answers that the script waits for.
                    DirectDeviceWrapper wrap = new DirectDeviceWrapper(devStub);
                    CommanderApp.this.executor.putBinding("theDevice", wrap);
                    devStub.addMessageListener(new HwCommandListener());
                    CommanderConfig cmdCfg = CommanderConfig.getConfig();
                    // Each activation event starts a new script thread, so a device that activates
                    // twice runs the script twice.
                    new Thread(() -> startScript(cmdCfg), "commander-script").start();
                break;
            case "error":
            case "disconnected":
                System.err.println("Device disconnected");
                break;
            case "destroyed":
                System.err.println("Device destroyed");
                break;
            }
        }
    }

    /**
     * Registered on each activation, and it accepts every Command from the stub.
     */
    private class HwCommandListener implements MessageListener<Command> {

        @Override
        public boolean interested(Command in) {
            return true;
        }

        @Override
        public void receivedMessage(Command answer) {
            Command cmd = answer.getPeer();
            if (cmd != null) {
                if (cmd.getId() == 1 || cmd.getId() == 19) {
                    return;
                }
            }
        }
    }

    CommanderApp() {
        // Script errors are printed to stderr when a run finishes; nothing is printed when no
        // exception is passed.
        executor.addFinishedListener(new ScriptExecutor.FinishedListener() {
            @Override
            public void notifyFinished(ScriptException ex) {
                if (ex != null) {
                    System.err.println(ScriptExecutor.getScriptError(ex));
                }
            }
        });
        executor.putBinding("theLogger", logger);
    }

    /**
     * Synchronized lazy start: the first caller creates and starts the selector, and later callers
     * get the same one.
     */
    public synchronized TcpSelector getTcpSelector() throws ModuleException {
        if (tcpSelector == null) {
            tcpSelector = new TcpSelector();
            tcpSelector.startup();
        }
        return tcpSelector;
    }

    public static File initDir() {
        return initDir;
    }

    private void disconnectServer() throws ModuleException {
        // Needs connectServer to have set the dispatcher.
        dispatcher.shutdown();
    }

    /**
     * The address string is the host only; the port is the configured clients.tcp.port.
     */
    private void connectServer(String addrStr) throws ModuleException {
        // For example, -server hostA with a configured port of 7000 connects to hostA:7000.
        InetSocketAddress addr = new InetSocketAddress(addrStr, CommanderConfig.getConfig().getTcpPort());

        Transport transport = new TcpClient(addr, getTcpSelector());
        // The anonymous subclass only fixes the dispatcher's key.
        dispatcher = new PacketClientDispatcher(transport, null) {
            @Override
            public String getKey() {
                return "tcp-packet-client-dispatcher";
            }
        };
        // Accepts every packet; only the login's answer is shown.
        dispatcher.addMessageListener(new MessageListener<Packet>() {

            @Override
            public void receivedMessage(Packet in) {
                if ("login".equals(in.getOperation())) {
                    // The first parameter of the login answer is read as a boolean.
                    System.out.println(in.getParams().getItem(0).getBool() ? "Login accepted" : "Login refused");
                }
            }

            @Override
            public boolean interested(Packet in) {
                return true;
            }
        }
        );

        String login = CommanderConfig.getConfig().serverLogin;
        String pwd = CommanderConfig.getConfig().serverPwd;
        // Login is sent once the socket connects, with the configured credentials (a packet sent
        // before is dropped). These are null when -user or -pwd was not given.
        dispatcher.addListener(new StatusListener() {
            @Override
            public void statusChanged(StatusEvent e) {
                if ("connected".equals(e.getName())) {
                    dispatcher.sendMessage(null, new Packet("authentication", "login", login, pwd));
                }
            }
        });
        try {
            dispatcher.startup();
        } catch (ModuleException ex) {
            throw ex;
        }
    }

    private boolean isGUI() {
        return CommanderConfig.getConfig().isGUI;
    }

    private void connectDevices() {
        // Configured TCP device addresses come first, then the -device arguments.
        List<String> list = CommanderConfig.getConfig().getDeviceConnectList();
        if (list == null) {
            System.err.println("No devices specifies");
            return;
        }

        for (String connId: list) {
            try {
                // A device that fails to start is printed, and the loop moves on to the next.
                startupStub(connId, null);
            } catch (ModuleException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on the commander-script thread, and executeScriptSync blocks that thread until the
     * script ends. An interrupt is logged and the thread's interrupt flag is set again; other
     * failures are logged with their message only.
     */
    private void startScript(CommanderConfig cmdCfg) {
        String scriptFile = cmdCfg.scriptFile;

        if (scriptFile == null) {
            System.err.println("No script file specified");
            return;
        }

        try {
            File file = new File(scriptFile);
            executor.setSource(file, null);
            executor.executeScriptSync(0);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Interrupted", e);
            Thread.currentThread().interrupt();
        } catch (IOException | ScriptException | ExecutionException | TimeoutException e) {
            logger.severe(e.getMessage());
        }
    }

    private void startCmdLine(CommanderConfig cmdCfg) {
        // -server takes precedence: when it is given, -device arguments and configured addresses
        // are not used.
        if (cmdCfg.serverTunnelAddr != null) {
            try {
                connectServer(cmdCfg.serverTunnelAddr);
            } catch (ModuleException ex) {
                ex.printStackTrace();
            }
        } else {
            connectDevices();
        }
    }

    public static void main(String[] args) throws ModuleException, IOException {
        // Instantiate the configuration manager.
        // This must be done before any component, including the GUI,
        // to ensure the configuration has been read.
        CommanderConfig cmdCfg = CommanderConfig.createConfig("bioreactor-commander.config", args);
        ConfigSession cfg = ConfigSession.getInstance();

        File logDir = new File(CommanderApp.initDir(),"logs");
        logDir.mkdirs();
        ServerPluginManager.getInstance().loadPlugins(); // this is to be able to create stubs

        CommanderApp instance = new CommanderApp();
        String manifestsDir = cfg.getProperty("commands.dir","commands");
        // Command definitions are loaded from commands.dir (default "commands") before the view or
        // any connection is created.
        CommandDefs.initialize(manifestsDir, true);
        if (instance.isGUI()) {
            ScriptFileUtils.initialize(CommanderApp.initDir(), "cmdScript.selectedFile");
            GUI.setLookAndFeel(cfg);
            VirtualKeyboard.useVirtualKeyboard = cfg.getBoolProperty("gui.virtualKeyboard", false);
            final CommanderView frame = new CommanderView(instance);
            DialogUtils.setParent(frame);
            // The frame is shown from the event thread, as Swing expects.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    frame.setVisible(true);
                }
            });
        }
        else {
            instance.startCmdLine(cmdCfg);
        }
    }

    @Override
    public void addMessageListener(MessageListener<Command> messageListener) {
        // Forwards to the current stub, so a stub must have been started.
        stub.addMessageListener(messageListener);
    }

    @Override
    public void removeMessageListener(MessageListener<Command> messageListener) {
        stub.removeMessageListener(messageListener);
    }

    @Override
    public void removeAllMessageListeners() {
        stub.removeAllMessageListeners();
    }

    public void shutdownStub() {
        // Does nothing when there is no stub, and a failing shutdown is ignored.
        if (stub != null) {
            try {
                stub.shutdown();
            } catch (ModuleException ex) {
                // empty
            }
        }
    }

    /**
     * Picks the transport from the connection string. Names starting with /dev/ or COM, such as
     * /dev/ttyUSB0 or COM3, are serial ports; anything else is parsed as a TCP host:port. TCP
     * clients take the tcpSelector field, so startupStub sets that field first.
     */
    private Dispatcher<?,?> createDispatcher(String connId) {
        Dispatcher<?,?> disp;

        Transport transport = null;
        if (connId.startsWith("/dev/") || connId.startsWith("COM")) {
            transport = new SerialClient(connId);
        }
        else {
            InetSocketAddress addr = Utilities.createInetSocketAddress(connId);
            transport = new TcpClient(addr, tcpSelector);
        }

        disp = new CommandClientDispatcher(transport, null);

        return disp;
    }

    /**
     * Asks each loaded plugin in turn while holding the manager's lock, and the first non-null
     * stub wins. A plugin that throws or lacks a class is logged and skipped. null means no plugin
     * accepted the dispatcher.
     */
    private <I extends DeviceIncomingMessage,O extends DeviceOutgoingMessage> DeviceStub<I,O> createStubFromPlugin(Dispatcher<I,O> disp) {
        if (disp == null)
            throw new IllegalArgumentException("Dispatcher is null");
        PluginManager<ServerPlugin> mgr = ServerPluginManager.getInstance();
        synchronized (mgr) {
            for (ServerPlugin plugin: mgr.plugins()) {
                try {
                    DeviceStub<I,O> s = plugin.createStub(disp);
                    if (s == null)
                        continue;
                    logger.info("Stub created: "+Utilities.shortConnId(disp.getConnId())+" "+disp.getProtocol());
                    return s;
                } catch (Exception | NoClassDefFoundError ex) {
                    logger.severe("Exception in "+plugin.getName()+".createStub(): "+ex);
                }
            }
        }
        logger.warning("Stub NOT created: "+Utilities.shortConnId(disp.getConnId())+" "+disp.getProtocol());
        return null;
    }

    public void startupStub(String connId, final StatusListener customListener) throws ModuleException {
        // Must run before createDispatcher, which reads this field for TCP transports.
        tcpSelector = getTcpSelector();
        Dispatcher<Command,Command> disp = (Dispatcher<Command,Command>)createDispatcher(connId);
        // Replaces any earlier stub, and the old one is not shut down here.
        stub = createStubFromPlugin(disp);
        if (stub == null)
            throw new ModuleException("No plugin creates a stub for " + connId);
        // Both listeners are added before stub.startup(), so status changes from then on reach
        // them.
        disp.addListener(new StubStatusListener(stub));
        if (customListener != null)
            disp.addListener(customListener);
        stub.startup();
    }
}
