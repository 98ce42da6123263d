/*
 * Runs the bioreactor server process: it builds the configuration, license, database, TCP packet
 * dispatcher, authentication and subsystems, starts them together and keeps a single shared
 * instance reachable through static accessors. main either starts that instance and waits for 'q'
 * on the console, or, with the single argument -shutdown, acts as a client that asks an already
 * running server to stop. The stop path logs in with the shutdown account, requests the peer's
 * process ID, sends a shutdown request, and then polls and kills that process with system commands
 * chosen per operating system. Construction must be followed by initialize before startup;
 * createInstance keeps that order.
 */
package psi.bioreactor.server;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.Authentication;
import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.common.ITimeConverter;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.InvokeMode;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.logging.LogEvent;
import psi.bioreactor.core.module.ModuleContainer;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.DispatcherPacketListener;
import psi.bioreactor.message.packet.HierarchicalPacketListener;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.message.packet.PacketClientDispatcher;
import psi.bioreactor.message.packet.PacketServerDispatcher;
import psi.bioreactor.message.packet.RootPacketListener;
import psi.bioreactor.server.authentication.AuthenticationImpl;
import psi.bioreactor.server.calibration.SavedCalibrationsSubSystem;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.experiment.ExperimentSubSystemCommon;
import psi.bioreactor.server.experiment.ServerExpAccesoryFactory;
import psi.bioreactor.server.experiment.recorded.RecordedExperimentsSubSystem;
import psi.bioreactor.server.license.LicenseManager;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.plugin.ServerPluginManager;
import psi.bioreactor.server.protocol.SavedProtocolsSubSystem;
import psi.bioreactor.server.scripting.IServer;
import psi.bioreactor.server.watchdog.WatchDog;
import psi.bioreactor.transport.tcp.TcpClient;
import psi.bioreactor.transport.tcp.TcpSelector;
import psi.bioreactor.transport.tcp.TcpServer;

/**
 * Serves as a module of its own and as the scripting-facing server, delegating most lookups to the
 * device list and server subsystems created in initialize.
 */
public class Server implements psi.bioreactor.core.module.Module, IServer, ITimeConverter {

    private static final Logger logger = Logger.getLogger(Server.class.getName());
    /** system dependent native kill command */
    private static String KILL;
    /** system dependent process name filter */
    private static String GREP_PID;

    static {
        // Picks shell commands by operating system name: KILL terminates or probes a process, and
        // GREP_PID prints the ID of the process whose command line contains the server jar.
        String operatingSystem = System.getProperty("os.name");
        if (operatingSystem.startsWith("Windows")) {
            KILL = "kill.bat";
            GREP_PID = "wmic process get Caption,Processid,Commandline |grep bioreactor-server.jar | ...";
        } else if (operatingSystem.startsWith("Mac")) {
            KILL = "kill";
            GREP_PID = "ps -wwef| grep bioreactor-server.jar| awk -F \" \" \"{print \\$2}\"";
        } else {
            KILL = "kill";
            GREP_PID = "ps -w -w -fC java| grep bioreactor-server.jar| awk -F \" \" \"{print \\$2}\"";
        }

        // The previous default handler is captured first so the replacement can log the dying
        // thread and still pass the failure on to it when one was set.
        Thread.UncaughtExceptionHandler orig = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.log(Level.SEVERE, "Thread " + t.getName() + " EXITED unexpectly", e);
                if (orig != null) {
                    orig.uncaughtException(t, e);
                }
            }
        });
    }

    /** singleton */
    private static Server theServer;

    /**
     * Returns null until createInstance has run, or until main has built the client-only instance
     * for -shutdown.
     */
    public static Server getInstance() {
        return theServer;
    }
    /**
     * Captured when the instance is constructed; getUpTimeSec measures from here.
     */
    private final long startTimeMs = System.currentTimeMillis();
    /**
     * Groups the selector, dispatcher and subsystems so startup, shutdown and state act on all of
     * them at once.
     */
    private ModuleContainer<psi.bioreactor.core.module.Module> modules;
    private PacketServerDispatcher clientsDispatcher;
    private DeviceListSubSystem deviceListSys;
    private AuthenticationImpl auth;
    private RootPacketListener rootClientsListener;
    private ServerSubSystem serverSys;
    private LicenseManager licenseMgr;
    private SavedProtocolsSubSystem savedProtocolsSys;
    private SavedCalibrationsSubSystem savedCalibrationsSys;
    private RecordedExperimentsSubSystem recordedExperimentsSys;
    private DatabaseSupport db;
    private TcpSelector tcpSelector;
    private WatchDog watchDog;
    /**
     * Local host name, "The Server" when it cannot be resolved, and left null in a client-only
     * instance; getKey returns it.
     */
    private String hostName;
    /** the server process ID or 0 */
    private long pid;
    /**
     * Lazily cached textual IPv4 address of the primary interface, null while unknown.
     */
    private String primaryIP;
    /**
     * Cached result of obtainMac; once set, later calls return it without probing the interfaces
     * again.
     */
    private String macAddr;

    /**
     * Starts from configuration, defaulting to whether the license grants raw recording; the
     * setter can change it at run time.
     */
    private boolean isRecordingRaws;

    /**
     * A null args array marks a client-only process, used by the -shutdown path: only the
     * configuration is created and pid stays 0. With args, the PID, IP, host name, MAC and license
     * are set up, and a license that fails to load aborts construction.
     */
    private Server(String[] args) throws ModuleException, InterruptedException {

        ServerConfig.createConfig("bioreactor-server.config", args);
        if (args != null) {
            obtainProcessID();
            try {
                // IP lookup failures are only logged so the server can still start; getIP retries
                // later.
                obtainIP();
            } catch (Exception e) {
                logger.severe("Exception obtaining server IP: " + e);
            }

            ServerExpAccesoryFactory.createInstance();

            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostName = "The Server";
            }

            String mac = obtainMac();
            logger.info("Server mac: " + mac);
            // The license manager is bound to the MAC returned by obtainMac, which is the value of
            // the mac_addr system property.
            licenseMgr = new LicenseManager(mac);

            try {
                licenseMgr.startup();
            } catch (ModuleException e) {
                logger.severe("Error loading license: " + e);
                throw e;
            }
        } else { // a client process
            pid = 0;
        }
    }

    /**
     * Probes the first suitable interface's hardware address for comparison only; the value
     * returned and cached is the mac_addr system property as given, which may be null. Any failure
     * in the probe turns the probed value into "_err_", which then simply shows up as a mismatch
     * in the log.
     */
    public synchronized String obtainMac() {
        if (macAddr != null) {
            return macAddr;
        }

        String sysMac = System.getProperty("mac_addr");

        String javaMac;
        try {
            NetworkInterface netint = firstEthNetworkInterface(false);
            if (netint != null) {
                byte[] macBytes = netint.getHardwareAddress();
                if (macBytes == null) {
                    logger.severe("No MAC address assigned to " + netint.getDisplayName());
                    javaMac = "_err_";
                } else {
                    javaMac = formatMac(macBytes);
                }
            } else {
                logger.severe("No network interface found");
                javaMac = "_err_";
            }
        } catch (SocketException e) {
            logger.severe("Error obtaining MAC: " + e.getMessage());
            javaMac = "_err_";
        }

        // normalize the system MAC to the lower case, ':' separated form
        // produced by formatMac to allow equality check
        String normSysMac = sysMac;
        if (normSysMac != null) {
            // Example: a property of "0A-1B-2C-3D-4E-5F" becomes "0a:1b:2c:3d:4e:5f", which
            // matches what formatMac produces for the same bytes.
            normSysMac = normSysMac.replace('-', ':').toLowerCase();
        }

        // A mismatch, including a missing property, is only logged; nothing else depends on this
        // comparison.
        if (!javaMac.equals(normSysMac)) {
            logger.severe("MAC addresses mismatch? '" + javaMac + "' ~ '" + normSysMac + "'");
        }

        macAddr = sysMac;
        return macAddr;
    }

    /**
     * Renders bytes as lowercase two-digit hex joined by ':'. For example, bytes 0x0A and 0xFF
     * become "0a:ff"; null or empty input gives "".
     */
    public static String formatMac(byte[] macBytes) {
        StringBuilder bld = new StringBuilder();
        formatMac(bld, macBytes);
        return bld.toString();
    }

    /**
     * Appends into the caller's builder; since the separator is added whenever the builder is
     * non-empty, appending to a builder that already holds text puts a ':' before the first byte
     * as well.
     */
    public static void formatMac(final StringBuilder bld, final byte[] macBytes) {
        if (macBytes != null && macBytes.length > 0) {
            for (byte b : macBytes) {
                if (bld.length() > 0) {
                    bld.append(':');
                }
                // %02x on a byte prints negative values as their unsigned two-digit form, so
                // (byte) -1 prints as "ff".
                bld.append(String.format("%02x", b));
            }
        }
    }
    /**
     * Runs GREP_PID through the shell and parses its trimmed output as the PID. If the command
     * fails, or several matching processes produce more than one number, the error is logged and
     * pid stays 0.
     */
    private void obtainProcessID() throws InterruptedException {
        pid = 0;
        ProcessRunner runner = new ProcessRunner(true);
        String out = null;
        try {
            int ret = runner.runShell(GREP_PID);
            out = runner.output().trim();
            if (ret == 0) {
                pid = Long.parseLong(out.trim());
                logger.info("Server PID: " + pid);
            } else {
                logger.severe("Remote error obtaining server PID: " + out);
            }
        } catch (IOException | NumberFormatException e) {
            logger.severe("Exception obtaining server PID: " + e + "\n" + out);
        }
    }

    public long getPID() {
        return pid;
    }

    /**
     * Must run after the constructor, because the raw-recording default asks the license manager
     * created there. The watchdog is created first since the TCP selector and the client
     * dispatcher both take it.
     */
    private void initialize() throws ModuleException, InterruptedException {
        ServerConfig config = ServerConfig.getConfig();
        watchDog = new WatchDog();

        openDb();

        ServerPluginManager.getInstance().loadPlugins();


        String manifestsDir = ConfigSession.getInstance().getProperty("commands.dir", "commands");
        CommandDefs.initialize(manifestsDir, true);

        boolean defRaw = hasFeature(Feature.EXP_RAW);
        isRecordingRaws = ConfigSession.getInstance().getBoolProperty("experiment.raw-recording", defRaw);

        tcpSelector = new TcpSelector(watchDog);
        Transport transport = new TcpServer(config.getTcpPort(), tcpSelector);
        // Wraps the TCP server transport on the configured port; all client packets enter here and
        // are passed to the root listener through masterListener.
        clientsDispatcher = new PacketServerDispatcher(transport, watchDog) {

            @Override
            public String getKey() {
                return "tcp-packet-server-dispatcher";
            }
        };
        // Authentication is bound to the dispatcher and is also the root listener's gate for
        // incoming packets.
        auth = new AuthenticationImpl(clientsDispatcher);

        rootClientsListener = new RootPacketListener(InvokeMode.CURRENT_THREAD, auth);

        DispatcherPacketListener masterListener = new DispatcherPacketListener(rootClientsListener);
        clientsDispatcher.addMessageListener(masterListener);

        // Forwards connection lifecycle events so the root listener can open and close
        // per-connection state; the event value identifies the connection.
        clientsDispatcher.addListener(new StatusListener() {

            @Override
            public void statusChanged(StatusEvent evt) {
                switch (evt.getName()) {
                    case "disconnected":
                        rootClientsListener.closed(evt.getValue());
                        break;
                    case "connected":
                        rootClientsListener.opened(evt.getValue());
                        break;
                }
            }
        });

        deviceListSys = new DeviceListSubSystem(rootClientsListener);
        // Subsystems below register under the root listener or hang off serverSys, whose keys name
        // the packet areas they serve.
        serverSys = new ServerSubSystem("server", rootClientsListener, clientsDispatcher);

        savedProtocolsSys = new SavedProtocolsSubSystem("saved-protocols", serverSys);
        savedCalibrationsSys = new SavedCalibrationsSubSystem("saved-calibrations", serverSys);

        recordedExperimentsSys = new RecordedExperimentsSubSystem("saved-experiments", serverSys);

        // Only the members listed here are started and stopped by the container; the watchdog,
        // database and license manager are handled separately in startup and shutdown.
        modules = new ModuleContainer<>(tcpSelector, deviceListSys, clientsDispatcher, serverSys,
                savedProtocolsSys, savedCalibrationsSys, recordedExperimentsSys);

        // Saves the configuration session whenever the JVM exits, even without an orderly shutdown
        // call.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                ConfigSession cfg = ConfigSession.getInstance();
                if (cfg != null) {
                    cfg.saveSession();
                }
                logger.info("JVM server shutdown");
            }
        });

    }

    public DatabaseSupport getDb() {
        return db;
    }

    /**
     * Defaults to an H2 database named brdb on localhost with empty credentials. Creation and
     * opening failures are wrapped in ModuleException, except an interruption during retryOpen,
     * which is rethrown as is. The writer starts only after the open has succeeded.
     */
    private void openDb() throws ModuleException, InterruptedException {
        String type = ServerConfig.getInstance().getProperty("db.type", "H2");
        String host = ServerConfig.getInstance().getProperty("db.host", "localhost");
        String dbName = ServerConfig.getInstance().getProperty("db.name", "brdb");
        String user = ServerConfig.getInstance().getProperty("db.user", "");
        String pwd = ServerConfig.getInstance().getProperty("db.pwd", "");

        try {
            db = DatabaseSupport.createInstance(type, host, dbName, user, pwd);
        } catch (Exception e) {
            logger.severe(e.toString());
            throw new ModuleException(e);
        }
        try {
            db.retryOpen();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new ModuleException(e);
        }
        db.startWriter();
    }

    /**
     * Stops the writer before closing the connection; SQL and interruption errors both surface as
     * ModuleException.
     */
    private void closeDb() throws ModuleException {
        try {
            db.stopWriter();
            db.close();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "DB error", e);
            throw new ModuleException(e);
        } catch (InterruptedException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Each static accessor below reads theServer directly, so calling it before createInstance
     * throws NullPointerException.
     */
    public static PacketServerDispatcher getClientsDispatcher() {
        return theServer.clientsDispatcher;
    }

    public static HierarchicalPacketListener getPacketListener() {
        return theServer.rootClientsListener;
    }

    public static DeviceListSubSystem getDeviceListSys() {
        return theServer.deviceListSys;
    }

    public static WatchDog getWatchDog() {
        return theServer.watchDog;
    }

    public static TcpSelector getTcpSelector() {
        return theServer.tcpSelector;
    }

    public static void logEvent(Level level, String area, String message) {
        LogEvent log = new LogEvent(level, area, message);
        logEvent(logger, log);
    }

    public static void logEvent(Logger origLogger, Level level, String area, String message) {
        LogEvent log = new LogEvent(level, area, message);
        logEvent(origLogger, log);
    }

    /**
     * Always logs locally. The entry is also broadcast to all connected clients as "add-log", but
     * only once the server subsystem exists, so events logged during early initialization stay
     * local.
     */
    public static void logEvent(Logger origLogger, LogEvent log) {
        origLogger.log(log.level, log.message);

        ServerSubSystem sys = theServer.getServerSubSystem();
        if (sys != null) {
            theServer.getServerSubSystem().sendPacketToAll("add-log", log);
        }
    }

    public static LicenseManager getLicenseMgr() {
        return theServer.licenseMgr;
    }

    /**
     * Requires the license manager, so it can be used only after a full construction with non-null
     * args.
     */
    public static boolean hasFeature(Feature f) {
        return getLicenseMgr().hasFeature(f);
    }

    @Override
    public String getKey() {
        return hostName;
    }

    @Override
    public String getName() {
        return "bioreactor";
    }

    /**
     * Delegates to the server subsystem, so it needs initialize to have run.
     */
    @Override
    public String getInfo() {
        return serverSys.getServerInfo();
    }

    /**
     * Reflects the combined state of the contained modules only.
     */
    @Override
    public ModuleState state() {
        return modules.state();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Collection<Group> groups() {
        return deviceListSys.groups();
    }

    @Override
    public Collection<Device<?, ?>> devices() {
        return deviceListSys.devices();
    }

    @Override
    public Group getGroup(String groupKey) {
        return deviceListSys.getGroup(groupKey);
    }

    @Override
    public Group getGroupByName(String name) {
        return deviceListSys.getGroupByName(name);
    }

    @Override
    public Group getGroupByExpId(int id) {
        return deviceListSys.getGroupByExpId(id);
    }

    @Override
    public RecordedExperimentsSubSystem recordedExperiments() {
        return recordedExperimentsSys;
    }

    public SavedProtocolsSubSystem savedProtocols() {
        return savedProtocolsSys;
    }

    public SavedCalibrationsSubSystem savedCalibrations() {
        return savedCalibrationsSys;
    }

    public ServerSubSystem getServerSubSystem() {
        return serverSys;
    }

    /**
     * The watchdog is started and users are notified before the contained modules start.
     */
    @Override
    public void startup() throws ModuleException {
        logger.info("Bioreactor Server startup...");

        watchDog.startup();
        watchDog.notifyUser("server", WatchDogEventType.INFO,
                "The server is starting up.");

        modules.startup();

        logger.info("Bioreactor Server startup finished");
    }

    /**
     * Order: save the session, stop the watchdog, the modules and the shared experiment pools,
     * then close the database, and only then shut down the license manager.
     */
    @Override
    public void shutdown() throws ModuleException {
        logger.info("Bioreactor Server shutdown...");

        saveSession();

        watchDog.shutdown();

        modules.shutdown();
        ExperimentSubSystemCommon.shutdownPools();

        closeDb();

        licenseMgr.shutdown();

        logger.info("Bioreactor Server shutdown finished");
    }

    private void saveSession() {
        ServerConfig.getInstance().saveSession();
    }

    /** 
     * Creates the server instance
     * @param args command line arguments or null for 'client' only
     * @return the server instance
     * @throws psi.bioreactor.core.module.ModuleException 
     * @throws java.lang.InterruptedException 
     */
    public static synchronized Server createInstance(String[] args) throws ModuleException, InterruptedException {
        // Only the first call builds and initializes the instance; later calls return it unchanged
        // and ignore their arguments.
        if (theServer == null) {
            theServer = new Server(args);
            theServer.initialize();
        }
        return theServer;
    }

    public static void main(String[] args) {
        try {
            File logDir = new File("logs");
            logDir.mkdirs();

            if (args.length == 1 && "-shutdown".equals(args[0])) {
                // The client-only instance is stored in theServer without initialize; it only
                // drives the remote shutdown and returns.
                theServer = new Server(null);
                theServer.executeServerShutdown();
                return;
            }

            createInstance(args);
            theServer.startup();

            int last = 0;
            boolean console = true;
// The console loop only runs when the configuration enables it; otherwise main returns and the
// server keeps running on its other threads.
ServerConfig cfg = ServerConfig.getConfig();
            if (cfg.supportsConsole()) {
                // 'q' followed by Enter shuts the server down
                consoleLoop:
                do {

                    // last holds the previous character, so only the character just before a line
                    // end counts. "q\n", "q\r\n" and "xq\n" all stop the server, while "qx\n" does
                    // not.
                    int c = System.in.read();
                    // End of input disables the console loop without shutting the server down.
                    if (c == -1) {
                        console = false;
                        break;
                    }
                    if (c == 10 || c == 13) {
                        switch (last) {
                            case 113:
                                logger.info("Shutting down the server");
                                break consoleLoop;
                        }
                    }
                    last = c;
                } while (console);
                // Reached with console still true only through the labelled break, so a shutdown
                // follows only the 'q' line.
                if (console && last == 113) {
                    theServer.shutdown();
                }
            }
        } catch (Exception ex) {
            // Any failure in startup or the console loop ends the JVM with status -1.
            final String msg = "Critical exception occured, server exiting...";
            logger.log(Level.SEVERE, msg, ex);
            System.exit(-1);
        }
    }

    /**
     * Connects to the server on localhost at the configured port and drives a fixed sequence:
     * connected, login with the shutdown account, then get-pid, then shutdown, then a
     * confirmation. It waits for the PID, then makes sure the process ends, killing it if needed.
     */
    private void executeServerShutdown() throws ModuleException {
        tcpSelector = new TcpSelector();
        tcpSelector.startup();

        InetSocketAddress addr = new InetSocketAddress("localhost", ServerConfig.getConfig().getTcpPort());
        Transport transport = new TcpClient(addr, tcpSelector);
        final PacketClientDispatcher dispatcher = new PacketClientDispatcher(transport, null) {

            @Override
            public String getKey() {
                return "tcp-packet-client-dispatcher";
            }
        };

        final Object waitObj = new Object();
        // Cleared so the wait loop below can tell when the peer has reported its PID.
        pid = 0;

        MessageListener<Packet> listener = new MessageListener<Packet>() {

            @Override
            public boolean interested(Packet in) {
                return true;
            }

            @Override
            public void receivedMessage(Packet in) {
                Packet inPacket = in;
                ParBase params = inPacket.getParams();
                Packet packet;
                switch (in.getOperation()) {
                    case "login":
                        // The first parameter of the login reply is the success flag; the PID
                        // request is sent only after a successful login.
                        if (params.getItem(0).getBool()) { // ok
                            logger.info("Login to server instance ok");
                            packet = new Packet("server", "get-pid");
                            dispatcher.sendMessage(null, packet);
                        } else {
                            logger.info("Login to server instance failed");
                        }
                        break;
                    case "pid":
                        // Setting pid already ends the wait loop at its next 500 ms wakeup, even
                        // before the shutdown confirmation notifies it.
                        pid = params.getLong();
                        logger.info("Server PID received: " + pid);
                        packet = new Packet("server", "shutdown");
                        dispatcher.sendMessage(null, packet);
                        break;
                    case "shutdown":
                        // Falls back to a PID carried in the confirmation when no pid reply was
                        // seen.
                        if (pid == 0) {
                            pid = params.getLong();
                        }
                        logger.info("Confirmed shutdown request on " + pid);
                        synchronized (waitObj) {
                            waitObj.notify();
                        }
                        break;
                }
            }
        };
        dispatcher.addMessageListener(listener);

        StatusListener status = new StatusListener() {

            @Override
            public void statusChanged(StatusEvent e) {
                switch (e.getName()) {
                    case "connected":
                        logger.info("Connected to peer server");
                        // Login is sent as soon as the TCP link comes up, which starts the packet
                        // sequence handled above.
                        Packet packet = new Packet("authentication", "login", Authentication.SHUTDOWN_USER_LOGIN, Authentication.SHUTDOWN_USER_PWD);
                        dispatcher.sendMessage(null, packet);
                        break;
                    case "destroyed":
                        break;
                }
            }
        };
        dispatcher.addListener(status);

        dispatcher.startup();

        // Waits at most 20 × 500 ms, about 10 seconds, for the peer's PID, waking early when
        // notified.
        int cycles = 20;
        int w = 0;
        try {
            synchronized (waitObj) {
                while (w++ < cycles && pid == 0) {
                    waitObj.wait(500);
                }
            }
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "", e);
        }

        if (pid == 0) {
            logger.warning("Peer server did not respond in time");
        }

        // The connection and selector are closed before waiting on the process, so the wait no
        // longer depends on the network.
        dispatcher.shutdown();

        tcpSelector.shutdown();

        logger.info("Waiting for process termination: " + pid);
        try {
            // waitPID returns false when no PID is known or the wait was interrupted; those cases
            // fall through to a forced kill.
            if (waitPID()) {
                logger.info("Process terminated: " + pid);
            } else {
                logger.warning("Process not terminated - will be killed");
                // well, if everything went well, the following should not be called
                ProcessRunner runner = new ProcessRunner(true);
                try {
                    if (pid != 0) {
                        runner.runBatch(KILL, "-9", Long.toString(pid));
                    } else {
                        // Without a known PID, the shell substitutes the ID found by GREP_PID into
                        // the kill command.
                        runner.runShell(KILL + " $(" + GREP_PID + ")");
                    }
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Waiting for process: " + pid, e);
        }
    }

    /**
     * Waits for the server process to terminate, killing it if it does not
     * terminate in time.
     * @return false if no PID is known or waiting was interrupted, true otherwise
     * @throws java.io.IOException
     */
    private boolean waitPID() throws IOException {
        if (pid == 0) {
            return false; // fast return
        }

        // Polls existPID up to 20 times at 500 ms intervals, about 10 seconds; w ends at or above
        // cycles when the polling ran out.
        int w = 0;
        int cycles = 20;
        try {
            while (w++ < cycles && existPID()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "", e);
            return false;
        }

        if (w >= cycles) {
            logger.info("Killing the server process: " + pid);
            // Sends a plain KILL with the PID.
            Runtime.getRuntime().exec(new String[]{KILL, Long.toString(pid)});
        }
        return true;
    }

    /**
     * Runs KILL with "-0", which on Unix-like systems only tests whether the process exists; an
     * exit status of 0 means it is still there.
     */
    private boolean existPID() throws IOException, InterruptedException {
        ProcessRunner runner = new ProcessRunner(true);
        int ret = runner.run(KILL, "-0", Long.toString(pid));
        return ret == 0;
    }

    @Override
    public long convertTime(Object connId, long peerTime) {
        // Delegates per-connection clock conversion to the server subsystem.
        return serverSys.convertTime(connId, peerTime);
    }

    @Override
    public boolean hasAccess(Role accessRole) {
        return false;
    }

    public AuthenticationImpl getAuthentication() {
        return auth;
    }

    /**
     * These lookups go through the singleton's authentication, so they need a fully initialized
     * instance; getPersonName returns null for an unknown connection.
     */
    public static PersonBase getPerson(Object connId) {
        return getInstance().getAuthentication().getPerson(connId);
    }

    public static PersonBase getPersonById(int userId) {
        return getInstance().getAuthentication().getPersonById(userId);
    }

    public static PersonBase getPersonByLogin(String login) {
        return getInstance().getAuthentication().getPersonByLogin(login);
    }

    public static String getPersonName(Object connId) {
        PersonBase person = getPerson(connId);
        if (person != null) {
            return person.getFullName();
        }
        return null;
    }

    @Override
    public void fireErrorMessage(String op, String message, Level level) {
    }

    /**
     * Builds a four-line text block of IP, info, time and version; getInfo and the version fields
     * need the server subsystem.
     */
    public String createEmailString() {
        return "Server IP      : " + getIP() + '\n'
                + "Server info    : " + getInfo() + '\n'
                + "Server time    : " + Utilities.formatDateTime(System.currentTimeMillis()) + '\n'
                + "Server version : " + serverSys.getVersion() + ':' + serverSys.getRevision() + '\n';
    }

    /**
     * get the primary ethernet network interface
     * @param upOnly restricts selection to "up" interfaces
     * @return the ethernet interface or null if none available
     * @throws SocketException
     */
    static NetworkInterface firstEthNetworkInterface(boolean upOnly) throws SocketException {
        // Interfaces named eth*, wlan* or ens* are preferred; among each group the one with the
        // lexicographically smallest name wins. For example, eth1 and eth0 give eth0, and wlan0
        // loses to eth0 since 'e' sorts before 'w'; other names are used only when none of these
        // exist.
        NetworkInterface bestEth = null;
        NetworkInterface anyEth = null;
        // got interfaces
        logger.finest("Network interfaces:");
        Enumeration<NetworkInterface> netsEnum = NetworkInterface.getNetworkInterfaces();
        while (netsEnum.hasMoreElements()) {
            NetworkInterface netint = netsEnum.nextElement();
            logger.finest("  " + netint.getName());
            // With upOnly false, interfaces that are down still qualify, as obtainMac uses.
            if (upOnly && !netint.isUp()) {
                continue;
            }
            if (netint.isLoopback() || netint.isPointToPoint()) {
                continue;
            }
            if (netint.isVirtual()) {
                continue;
            }
            // a "MAC" without MAC at all
            String ethName = netint.getName();
            byte[] mac = netint.getHardwareAddress();
            // Interfaces that report no hardware address are skipped.
            if (mac == null) {
                continue;
            }
            if (ethName.startsWith("eth") || ethName.startsWith("wlan") || ethName.startsWith("ens")) {
                if (bestEth == null) {
                    bestEth = netint;
                } else if (bestEth.getName().compareTo(ethName) > 0) {
                    bestEth = netint;
                }
            } else {
                if (anyEth == null) {
                    anyEth = netint;
                } else if (anyEth.getName().compareTo(ethName) > 0) {
                    anyEth = netint;
                }
            }
        }
        return bestEth == null ? anyEth : bestEth;
    }

    /**
     * Get an IP address of the primary "up" network interface
     * @param preferIpv4 if true; eliminates IPv6 from search
     * @param preferIPv6 if true; eliminates IPv4 from search
     * @return the first matching address of the primary interface or null
     */
    static InetAddress firstNonLoopbackAddress(boolean preferIpv4, boolean preferIPv6) throws SocketException {
        // Only "up" interfaces are considered; addresses are returned in the order the interface
        // lists them.
        NetworkInterface netint = firstEthNetworkInterface(true);
        if (netint == null) {
            logger.warning("No network interface available");
            return null;
        }
        // got interface
        Enumeration<InetAddress> addrsEnum = netint.getInetAddresses();
        while (addrsEnum.hasMoreElements()) {
            InetAddress addr = addrsEnum.nextElement();
            // With preferIpv4 true the first IPv4 address is returned and IPv6 is skipped; with
            // both flags true, neither family can match, so the result is null.
            if (addr instanceof Inet4Address) {
                if (preferIPv6) {
                    continue; // get IPv6
                }
                return addr;
            } else if (addr instanceof Inet6Address) {
                if (!preferIpv4) {
                    return addr;
                }
            }
        }
        return null;
    }

    /**
     * Stores the first IPv4 address of the primary interface in text form, or null when there is
     * none or the lookup fails.
     */
    private void obtainIP() {
        try {
            InetAddress addr = firstNonLoopbackAddress(true, false);
            if (addr != null) {
                primaryIP = addr.getHostAddress();
            } else {
                primaryIP = null;
            }
        } catch (SocketException e) {
            logger.severe("Error obtaining primary IP: " + e);
            primaryIP = null;
        }
    }

    /**
     * Retries the lookup on each call while no IP is known, and reports "N/A" in that case.
     */
    public String getIP() {
        if (primaryIP == null) {
            obtainIP();
        }
        return primaryIP == null ? "N/A" : primaryIP;
    }

    @Override
    public void sendMail(String source, WatchDogEventType level, String message) {
        // Mail requests go through the watchdog's user notification.
        watchDog.notifyUser(source, level, message);
    }

    @Override
    public String toString() {
        return "BR Server";
    }

    public boolean isRecordingRaws() {
        return isRecordingRaws;
    }

    public void setRecordingRaws(boolean val) {
        isRecordingRaws = val;
    }

    /**
     * uptime since startup
     * @return time in seconds elapsed since start
     */
    public int getUpTimeSec(){
        // Integer division truncates; 90 500 ms since construction gives 90.
        return (int)((System.currentTimeMillis()-startTimeMs)/1000);
    }
}
