/*
 * Handles server-level control requests that arrive as packets, and registers this server with a
 * web registry over HTTP. The constructor reads the stored info text and the registration host,
 * resolves the jar version, creates the upgrade checkers only when the UPGRADES feature is
 * licensed, and installs one master handler that switches on the operation name. Each handled
 * request either replies to the sender under the same name, replies with a '#'-prefixed error
 * name, or broadcasts the change to every connection. Service start, stop and restart run through
 * an external init-script runner. startup applies the stored tunnel setting and schedules a
 * delayed registration, and shutdown unregisters before the superclass shuts down.
 */
package psi.bioreactor.server;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.common.CustomerInfo;
import psi.bioreactor.core.common.IServiceInfoProvider;
import psi.bioreactor.core.common.ITimeConverter;
import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.config.MailConfig;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.packet.HierarchicalPacketListener;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.server.authentication.AuthenticationImpl;
import psi.bioreactor.server.authentication.PersonImpl;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.firmware.FwUpgradesChecker;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.plugin.ServerPlugin;
import psi.bioreactor.server.plugin.ServerPluginManager;
import psi.bioreactor.server.upgrade.UpgradeChecker;
import psi.bioreactor.server.watchdog.DbBackupChecker;
import psi.bioreactor.server.watchdog.WatchDog;

/**
 * Server subsystem, handles local and remote request to the server and
 * services.
 */
public class ServerSubSystem extends SubSystem implements ITimeConverter, IServiceInfoProvider {

    private static final Logger logger = Logger.getLogger(ServerSubSystem.class.getName());

    /**
     * Name of the init-script runner command. The static block sets it once from the OS name, and
     * it becomes the first argument of every serviceAction call.
     */
    private static String INVOKE_RC_D;
    // init script names
    private static final String VPN_SERVICE = "bioreactor-openvpn";
    /**
     * Service names passed as the second argument to the runner. The server service is used by
     * restart, and the database service by DB cleanup.
     */
    private static final String SERVER_SERVICE = "bioreactor-server";
    private static final String DB_SERVICE = "bioreactor-localdb";
    /**
     * Used when the server.registration.host property is absent. The registry base URL is built
     * from it as plain HTTP.
     */
    private static final String DEFAULT_REG_HOST = "192.168.30.1";

    /**
     * Appended to regUrlBase, which already ends in '/', to form the registration and
     * unregistration endpoints.
     */
    private static final String REGISTER_SUFFIX = "register.jsp";
    private static final String UNREGISTER_SUFFIX = "unregister.jsp";

    /**
     * Form-field prefixes. Each prefix is followed directly by its value, and fields are joined
     * with '&' when the POST body is assembled.
     */
    private static final String MAC = "mac=";
    private static final String INFO = "info=";

    private static final String COMPANY = "company=";
    private static final String EMAIL = "email=";
    private static final String CONTACT = "contact=";
    private static final String VERSION = "version=";
    private static final String REVISION = "revision=";
    private static final String LICENSE = "license=";

    private static final String UPDATE = "update=";

    private static final String PING = "ping=";

    /**
     * Charset given to URLEncoder when free-text field values are encoded.
     */
    private static final String CHARSET = "UTF-8";

    static {
        // startsWith is case-sensitive, so only an os.name that begins with exactly 'Windows'
        // selects the .bat runner name. Every other system gets the plain command name.
        String operatingSystem = System.getProperty("os.name");
        if (operatingSystem.startsWith("Windows")) {
            INVOKE_RC_D = "invoke-rc.d.bat";
        } else {
            INVOKE_RC_D = "invoke-rc.d";
        }
    }

    /**
     * Last tunnel state confirmed by a successful service action. It changes only when the start
     * or stop command exits with 0.
     */
    private boolean serviceTunnel;
    /**
     * Client-minus-server clock offset in milliseconds, keyed by connId.toString(). get-time-diff
     * adds or overwrites entries, and no code here removes them.
     */
    private Map<String, Long> timeDifferences;
    /**
     * Free-text server description. It is persisted under server.info and sent with every
     * registration request.
     */
    private String info;
    /**
     * Registry base URL ending in '/', so that suffixes can be appended directly.
     */
    private String regUrlBase;
    /**
     * Version and revision read from the jar. They fall back to 0.0.0 and 0 when the jar cannot
     * provide them.
     */
    private String jarVersion;
    private String jarRevision;
    /**
     * Both checkers stay null unless the UPGRADES feature is present. Every use of them in this
     * class checks for null first.
     */
    private UpgradeChecker upgradeChecker;
    private FwUpgradesChecker fwUpgradeChecker;

    /**
     * Lets pingRegistryWeb log only transitions between failure and success, instead of logging
     * every attempt.
     */
    private boolean wasPingError = false;   // true after unsuccessfully ping
    /**
     * Set only after a full registration (not an info-only one) succeeds. While it is true,
     * pingRegistryWeb sends a light ping; otherwise it retries the full registration.
     */
    private boolean isRegistered = false;

    /**
     * Creates ServerSubSystem.
     *
     * @param component component name
     * @param listener physical connection listener
     * @param dispatcher dispatcher used for dispatching packets
     */
    public ServerSubSystem(String component, HierarchicalPacketListener listener,
            Dispatcher<Packet, Packet> dispatcher) {
        super(component, listener, dispatcher);

        // Config values are read only once, here. Later changes to server.info come through
        // set-info, which also writes them back to the config.
        ConfigSession cfg = ConfigSession.getInstance();
        info = cfg.getProperty("server.info", "");

        timeDifferences = new HashMap<>();

        String regHost = cfg.getProperty("server.registration.host", DEFAULT_REG_HOST);
        regUrlBase = "http://" + regHost + "/bioreactor-registration/";

        // Index 0 of the result holds the version and index 1 the revision. The fallbacks keep
        // getVersion and getRevision non-null, which matters because registration URL-encodes both
        // values.
        String[] versionInfo = Utilities.getVersion(Server.class, logger);
        if (versionInfo != null) {
            jarVersion = versionInfo[0];
            jarRevision = versionInfo[1];
        } else {
            jarVersion = "0.0.0";
            jarRevision = "0";
        }
        if (Server.hasFeature(Feature.UPGRADES)) {
            upgradeChecker = new UpgradeChecker(this);
            fwUpgradeChecker = new FwUpgradesChecker(this);
        }

        // Single dispatcher for every operation of this subsystem. An operation name matching no
        // case gets no reply. Changes that every client must see are sent with sendPacketToAll or
        // sendPacketToAllBut; everything else goes only to connId.
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {

            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError)
                    throws InterruptedException {

                switch (op) {
                    case "ping":
                        sendPacket(connId, "ping");
                        break;
                    case "get-uptime":
                        // Uptime comes from the server in seconds and is returned only to the
                        // requester.
                        sendPacket(connId, "uptime", getServer().getUpTimeSec());
                        break;
                    case "get-license":
                        sendPacket(connId, "license", Server.getLicenseMgr());
                        break;
                    case "get-raw-recording":
                        sendPacket(connId, "raw-recording", getServer().isRecordingRaws());
                        break;
                    // The reply echoes the requested value instead of re-reading the server state
                    // after the change.
                    case "set-raw-recording": {
                        boolean b = o.getBool();
                        getServer().setRecordingRaws(b);
                        sendPacket(connId, "raw-recording", b);
                        break;
                    }
                    case "get-service-tunnel":
                        sendPacket(connId, "service-tunnel", serviceTunnel);
                        break;
                    // configureServiceTunnel sends both the success broadcast and the error reply
                    // itself, because it receives the connId.
                    case "set-service-tunnel": {
                        configureServiceTunnel(connId, o.getBool());
                        break;
                    }
                    case "get-time-diff": {

                        // The offset is client time minus server time. For example, a client stamp
                        // of 1,000,500 ms read against server time 1,000,000 ms stores +500, which
                        // convertTime subtracts later. The network delay of the request is part of
                        // this value.
                        long clientTime = o.getLong();
                        long serverTime = System.currentTimeMillis();
                        long timeDifference = clientTime - serverTime;
                        // The string form of connId is the key, matching the lookup in
                        // convertTime.
                        String connIdStr = connId.toString();
                        timeDifferences.put(connIdStr, timeDifference);
                        logger.info(connIdStr + " time difference: " + timeDifference + "ms");
                        sendPacket(connId, "time-diff", timeDifference);
                        break;
                    }
                    case "get-info":
                        // The current info is broadcast to every connection, not only to the
                        // requester.
                        sendPacketToAll("info", info);
                        break;
                    case "set-info":
                        // A null string is stored as empty, so persistence and URL encoding during
                        // registration never see null. The info-only re-registration runs on a
                        // background thread after a delay.
                        info = o.getString();
                        if (info == null) {
                            info = "";
                        }
                        logger.info("Server info set to '" + info + "' by " + Server.getPersonName(connId));
                        cfg.setProperty("server.info", info);
                        sendPacketToAll("info", info);
                        registerServerAsync(true);
                        break;
                    case "get-email-config":
                        handleGetEmailConfig(connId);
                        break;
                    case "set-email-config":
                        handleSetEmailConfig(connId, o);
                        break;
                    case "get-service-info": {
                        // The display flag from the request is returned unchanged as the last
                        // reply field. The service report text is split into lines by
                        // ParSequence.createLines.
                        boolean display = o.getBool();

                        sendPacket(connId, "service-info", jarVersion, jarRevision,
                                ParSequence.createLines(serviceInfo()), display);

                        break;
                    }
                    case "check-upgrade-available":
                        // Both checkers run asynchronously and send their own replies. Without the
                        // UPGRADES feature, only the software side answers 'Not supported'; the
                        // firmware check is simply skipped.
                        logger.info("Checking for upgrades by " + Server.getPersonName(connId));
                        if (upgradeChecker != null) {
                            upgradeChecker.checkForUpgradesAsync(connId, false, false);
                        } else {
                            sendPacket(connId, "#upgrade-available", "Not supported", 0);
                        }
                        if (fwUpgradeChecker != null) {
                            fwUpgradeChecker.checkForUpgradesAsync(connId);
                        }
                        break;
                    case "get-upgrade-available":
                        if (upgradeChecker != null) {
                            upgradeChecker.handleUpgradeAvailable(connId);
                        } else {
                            sendPacket(connId, "#upgrade-available", "Not supported", 0);
                        }
                        break;
                    case "set-upgrade-confirmed":
                        // Confirmation is delegated entirely to the checker, which sends the
                        // reply.
                        if (upgradeChecker != null) {
                            upgradeChecker.handleUpgradeConfirmed(connId);
                        } else {
                            sendPacket(connId, "#upgrade-confirmed", "Not supported");
                        }
                        break;
                    case "get-upgrade-repository":
                        if (upgradeChecker != null) {
                            String repository = upgradeChecker.getRepository();
                            sendPacket(connId, "upgrade-repository", repository);
                        } else {
                            sendPacket(connId, "#upgrade-repository", "Not supported");
                        }
                        break;
                    case "set-upgrade-repository":
                        // The new repository is stored in the checker and broadcast, so every
                        // client receives the same value.
                        if (upgradeChecker != null) {
                            String repository = o.getString();
                            logger.info("Upgrade repository changed to: " + repository + " by " + Server.getPersonName(connId));
                            upgradeChecker.setRepository(repository);
                            sendPacketToAll("upgrade-repository", repository);
                        } else {
                            sendPacket(connId, "#upgrade-repository", "Not supported");
                        }
                        break;
                    case "set-password": {
                        // Changes the password of the caller's own connection. SQL and
                        // invalid-argument errors return to the sender as #password with the
                        // exception message.
                        String pwd = o.getString();
                        try {
                            getServer().getAuthentication().setPassword(connId, pwd);
                            sendPacket(connId, "password");
                        } catch (SQLException | IllegalArgumentException e) {
                            sendPacket(connId, "#password", e.getMessage());
                        }
                        break;
                    }
                    case "reset-password": {
                        // Item 0 is the login and item 1 the new password. The success reply names
                        // the login that was reset.
                        String login = o.getItem(0).getString();
                        String pwd = o.getItem(1).getString();
                        try {
                            getServer().getAuthentication().resetPassword(login, pwd);
                            sendPacket(connId, "reset-password", login);
                        } catch (SQLException | IllegalArgumentException e) {
                            sendPacket(connId, "#reset-password", e.getMessage());
                        }
                        break;
                    }
                    case "modify-user": {

                        // The deserialized person is handed to modifyPerson together with the
                        // caller's login. The notification sent afterwards is built from the
                        // caller's own person object, not from the deserialized one.
                        PersonImpl person = new PersonImpl();
                        person.deserialize(o);
                        try {
                            PersonBase myPerson = Server.getPerson(connId);
                            String myLogin = myPerson.getLogin();
                            getServer().getAuthentication().modifyPerson(myLogin, person);
                            ParBase ser = myPerson.serializeShort();
                            sendPacket(connId, "modify-user-notify", ser);
                            // The requester receives modify-user-notify and every other connection
                            // receives modify-user, both carrying the same short serialization.
                            sendPacketToAllBut(connId, "modify-user", ser);
                            logger.info("User " + myLogin + " was modified");
                        } catch (SQLException | IllegalArgumentException e) {
                            logger.severe("Cannot modify user " + person.getLogin() + ": " + e);
                            sendPacket(connId, "#modify-user", e.getMessage());
                        }
                        break;
                    }
                    case "add-user":
                        // Adds the deserialized person and announces its short form in the same
                        // two ways as modify-user. Failures are logged at SEVERE and returned to
                        // the sender as #add-user.
                        PersonImpl person = new PersonImpl();
                        person.deserialize(o);
                        try {
                            getServer().getAuthentication().addPerson(person);
                            ParBase ser = person.serializeShort();
                            sendPacket(connId, "add-user-notify", ser);
                            sendPacketToAllBut(connId, "add-user", ser);
                            logger.info("User " + person.getLogin() + " added by " + Server.getPersonName(connId));
                        } catch (SQLException | IllegalArgumentException e) {
                            logger.severe("Cannot add user " + person.getLogin() + ": " + e);
                            sendPacket(connId, "#add-user", e.getMessage());
                        }
                        break;
                    case "get-users": {
                        AuthenticationImpl auth = getServer().getAuthentication();
                        PersonBase requestor = auth.getPerson(connId);
                        ParMap.Builder bld = new ParMap.Builder();
                        // The lock from personsSync is held while iterating the person list. The
                        // result map is keyed by each person's id converted to a string.
                        synchronized (auth.personsSync()) {
                            for (PersonImpl p : auth.persons()) {
                                // hidden accounts are listed only to themselves
                                if (!p.getLogin().equals(requestor.getLogin())
                                        && (p.hasAccess(Role.DEVELOPER)
                                        || "shutdown".equals(p.getLogin())
                                        || "system".equals(p.getLogin())
                                        || "jd".equals(p.getLogin()))) {
                                    continue;
                                }
                                // Persons with ids 3 and 7, for example, give keys '3' and '7'.
                                // The requester always appears, because the skip condition above
                                // requires a login different from the requester's.
                                bld.put(Integer.toString(p.getId()), p.serializeShort());
                            }
                        }
                        sendPacket(connId, "users", bld.getMap());
                        break;
                    }
                    case "connect-device":
                        try {
                            // Utilities parses the string into a socket address. A bad address or
                            // a module failure is returned to the sender as #connect-device with
                            // the message.
                            InetSocketAddress addr = Utilities.createInetSocketAddress(o.getString());
                            Server.getDeviceListSys().addUserStub(addr);
                            sendPacket(connId, "connect-device");
                            logger.info("Device " + addr + " added by " + Server.getPersonName(connId));
                        } catch (IllegalArgumentException | ModuleException e) {
                            logger.severe("Error adding new device " + e);
                            sendPacket(connId, "#connect-device", e.getMessage());
                        }
                        break;
                    case "set-plugins-config": {
                        ServerPluginManager manager = ServerPluginManager.getInstance();
                        boolean failed = false;
                        // The map keys are plugin names, and names unknown to the manager are
                        // ignored. A failure in one plugin does not stop the others, and sort runs
                        // after all updates while the manager lock is still held.
                        synchronized (manager) {
                            for (String plName : o.getKeys()) {
                                ServerPlugin plugin = manager.getPlugin(plName, null);
                                if (plugin != null) {
                                    try {
                                        plugin.deserialize(o.get(plName));
                                    } catch (IOException e) {
                                        logger.severe("Error deserializing plugin " + plugin.getName());
                                        failed = true;
                                    }
                                }
                            }
                            manager.sort();
                        }
                        // On any failure, only the sender gets an error. On success, the whole
                        // incoming map, including any unknown names, is broadcast.
                        if (failed) {
                            sendPacket(connId, "#plugins-config", "Error deserializing plugin configuration");
                        } else {
                            sendPacketToAll("plugins-config", o);
                        }
                        break;
                    }
                    case "get-plugins": {
                        ServerPluginManager manager = ServerPluginManager.getInstance();
                        ParMap.Builder bld = new ParMap.Builder();
                        synchronized (manager) {
                            // Builds a map from plugin name to plugin while holding the manager
                            // lock.
                            for (ServerPlugin plugin : manager.plugins()) {
                                bld.put(plugin.getName(), plugin);
                            }
                        }
                        sendPacket(connId, "plugins", bld.getMap());
                        break;
                    }
                    case "set-logger": {

                        // Item 0 is a java.util.logging logger name. Item 1 is a level name or
                        // number accepted by Level.parse, such as 'FINE' or '500'. An unknown
                        // level throws IllegalArgumentException, and the sender gets #logger.
                        String componentName = o.getItem(0).getString();
                        String levelStr = o.getItem(1).getString().trim();
                        try {
                            Level level = Level.parse(levelStr);
                            Logger xlogger = Logger.getLogger(componentName);
                            if (xlogger != null) {
                                xlogger.setLevel(level);
                                logger.info("Setting logger: " + componentName + ".level=" + levelStr);
                            }
                            sendPacket(connId, "logger");
                        } catch (IllegalArgumentException e) {
                            sendPacket(connId, "#logger", "Illegal level");
                        }
                        break;
                    }
                    case "get-logs":
                        break;
                    case "get-pid":
                        sendPacket(connId, "pid", getServer().getPID());
                        break;
                    case "db-backup": {
                        // The backup runs on its own thread so the handler returns at once.
                        // MIN_PRIORITY + 3 equals 4 with the standard constants, one below
                        // NORM_PRIORITY.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                backupDb(connId);
                            }
                        }, "db-backup");
                        t.setPriority(Thread.MIN_PRIORITY + 3);
                        t.start();
                        break;
                    }
                    case "db-cleanup": {
                        // The integer level is passed unchanged to the database service restart
                        // command. Cleanup is refused while any group is recording, with a warning
                        // event and #db-cleanup sent to the sender.
                        int level = o.getInt();
                        boolean recording = false;
                        for (Group group : getServer().groups()) {
                            if (group.isRecording()) {
                                recording = true;
                                break;
                            }
                        }
                        if (!recording) {
                            // The cleanup thread sends the final reply itself when it finishes.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    optimizeDb(connId, level);
                                }
                            }, "db-cleanup");
                            t.start();
                        } else {
                            Server.logEvent(logger, Level.WARNING, "db", "Cannot cleanup, an experiment is running");
                            sendPacket(connId, "#db-cleanup");
                        }
                        break;
                    }
                    case "restart":
                        logger.info("Server restart by " + Server.getPersonName(connId));
                        // Every client receives restart with the current PID before the server
                        // service restart is requested with wait set to false. The sender gets
                        // #restart only when serviceAction reports an error.
                        sendPacketToAll("restart", getServer().getPID());
                        String restartErr = restartServer();
                        if (restartErr != null) {
                            logger.severe(restartErr);
                            sendPacket(connId, "#restart", restartErr);
                        }
                        break;
                    case "shutdown":
                        logger.info("Server shutdown by " + Server.getPersonName(connId));
                        // The broadcast goes out first. shutdownServer delays the actual shutdown,
                        // so this handler returns before the shutdown starts.
                        sendPacketToAll("shutdown", getServer().getPID());
                        shutdownServer();
                        break;
                    default:
                        break;
                }
            }
        };

        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        // Applies the persisted tunnel state, which defaults to on, by running start or stop, then
        // schedules a full registration. An interrupt while the service command runs aborts
        // startup as a ModuleException. A failed command is only logged, because connId is null.
        super.startup();

        ConfigSession cfg = ConfigSession.getInstance();
        boolean newVal = cfg.getBoolProperty("server.tunnel", true);

        try {
            configureServiceTunnel(null, newVal);
        } catch (InterruptedException e) {
            throw new ModuleException(e);
        }

        registerServerAsync(false);
    }

    @Override
    public void shutdown() throws ModuleException {
        // Unregistration is synchronous and its failure is only logged, so the superclass shutdown
        // always follows. The request can still block for up to the 60 s connect timeout.
        unregisterServer();
        super.shutdown();
    }

    private String serviceAction(String service, boolean wait, String... actions) throws InterruptedException {

        // Builds the command line [runner, service, actions...] and runs it. Returns null on exit
        // code 0 and an error text otherwise. For example, serviceAction(DB_SERVICE, true,
        // "restart", "2") runs the runner with bioreactor-localdb restart 2.
        ProcessRunner run = new ProcessRunner(true, wait);
        String err = null;
        try {
            // The array has two fixed slots before the actions, so a single action gives an array
            // of length 3.
            String[] args = new String[2 + actions.length];
            args[0] = INVOKE_RC_D;
            args[1] = service;
            System.arraycopy(actions, 0, args, 2, actions.length);

            int retVal = run.runBatch(args);
            if (retVal != 0) {
                err = "Error performing action on " + service + ": " + retVal;
            }
            return err;
        } catch (IOException e) {
            // An IOException from starting the command becomes an error string, like a nonzero
            // exit code. An interrupt is logged and rethrown to the caller.
            err = "Error performing action on " + service + ": " + e.getMessage();
            return err;
        } catch (InterruptedException e) {
            logger.severe("Service action interrupted");
            throw e;
        }
    }

    /**
     * Starts or stops the service tunnel.
     */
    private boolean configureServiceTunnel(Object connId, boolean newVal) throws InterruptedException {
        // Waits for the tunnel service to start or stop, and updates and persists the flag only on
        // success. With a null connId nothing is sent to clients. With a connId, success is
        // broadcast to all connections and failure goes only to the caller.
        String action = newVal ? "start" : "stop";
        String err = serviceAction(VPN_SERVICE, true, action);
        if (err == null) {
            // ok
            serviceTunnel = newVal;
            ConfigSession cfg = ConfigSession.getInstance();
            cfg.setProperty("server.tunnel", serviceTunnel);
            logger.info("Service tunnel set to '" + serviceTunnel + "' by " + Server.getPersonName(connId));
            if (connId != null) {
                sendPacketToAll("service-tunnel", serviceTunnel);
            }
        } else {
            logger.severe(err);
            if (connId != null) {
                sendPacket(connId, "#service-tunnel", err);
            }
        }
        return err == null;
    }

    private void registerServerAsync(boolean infoUpdateOnly) {
        // Registration runs on a daemon thread after a 10 s delay, so neither startup nor set-info
        // blocks on the registry, and the thread cannot keep the JVM alive. An interrupt during
        // the delay cancels the attempt, and IO failures are logged with the whole cause chain.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    logger.severe("Interrupted");
                    return;
                }

                try {
                    registerServer(infoUpdateOnly);
                } catch (IOException e) {
                    logger.warning("Registering the server failed: " + getExtendedMessage(e));
                }
            }
        };
        Thread t = new Thread(r, "web-register");
        t.setDaemon(true);
        t.start();
    }

    private void registerServer(boolean infoUpdateOnly) throws IOException {
        // Without a MAC nothing is sent, and isRegistered stays unchanged.
        String mac = Server.getInstance().obtainMac();
        if (mac == null) {
            Server.logEvent(logger, Level.WARNING, "server", "No MAC address available - no registration performed");
            return;  // no MAC - no registration
        }

        String loc = getServerInfo();

        // Every request carries mac, update and info. A full registration (infoUpdateOnly false)
        // adds company, email, contact, version, revision and license type. For example, an
        // info-only call with info 'Lab A' gives the body mac=<mac>&update=true&info=Lab+A.
        String url = regUrlBase + REGISTER_SUFFIX;
        StringBuilder urlParams = new StringBuilder();
        urlParams.append(MAC).append(mac).append("&");
        urlParams.append(UPDATE).append(infoUpdateOnly).append("&");
        urlParams.append(INFO).
                append(URLEncoder.encode(loc, CHARSET));

        if (!infoUpdateOnly) {
            // Customer fields come from the license manager. The full form ends with a trailing
            // '&' after the license field.
            CustomerInfo customerInfo = Server.getLicenseMgr().getCustomerInfo();
            urlParams.append("&");
            urlParams.append(COMPANY).
                    append(URLEncoder.encode(customerInfo.company, CHARSET)).append("&");
            urlParams.append(EMAIL).
                    append(URLEncoder.encode(customerInfo.email, CHARSET)).append("&");
            urlParams.append(CONTACT).
                    append(URLEncoder.encode(customerInfo.contact, CHARSET)).append("&");
            urlParams.append(VERSION).
                    append(URLEncoder.encode(getVersion(), CHARSET)).append("&");
            urlParams.append(REVISION).
                    append(URLEncoder.encode(getRevision(), CHARSET)).append("&");
            urlParams.append(LICENSE).
                    append(URLEncoder.encode(Server.getLicenseMgr().getLicenseType().name(), CHARSET)).append("&");
        }

        // Throws IOException on a connection failure or any response other than 200. That skips
        // the success log and leaves isRegistered unchanged.
        sendPostRequest(url, urlParams.toString(), 60000);

        Server.logEvent(logger, Level.INFO, "server", "Server registered " + regUrlBase);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Server registered: " + url + "?" + urlParams);
        }
        // Info-only updates do not mark the server as registered, so pingRegistryWeb keeps
        // attempting full registrations until one succeeds.
        if (!infoUpdateOnly) {
            isRegistered = true;
        }
    }

    private void unregisterServer() {
        String mac = Server.getInstance().obtainMac();
        // Posts only the mac field to unregister.jsp. Errors are logged and not rethrown, and
        // isRegistered is not cleared.
        String urlParams = MAC + mac;
        String url = regUrlBase + UNREGISTER_SUFFIX;
        logger.info("Unregistering the server with " + url + "?" + urlParams);
        try {
            sendPostRequest(url, MAC + mac, 60000);
            logger.info("Server unregistered: " + url + "?" + urlParams);
        } catch (IOException e) {
            logger.warning("Unregistering the server failed: " + getExtendedMessage(e));
        }
    }

    public void pingRegistryWeb() {
        String mac = Server.getInstance().obtainMac();
        String url = regUrlBase + REGISTER_SUFFIX;
        try {
            // Sends mac plus ping=true while registered, and otherwise retries a full
            // registration.
            if (isRegistered) {
                sendPostRequest(url, MAC + mac + "&" + PING + "true", 60000);
            } else {
                registerServer(false);
            }
            // wasPingError makes the first failure log one warning event and the first later
            // success log one restored event. Repeated failures or successes log nothing.
            if (wasPingError) {
                wasPingError = false;
                Server.logEvent(logger, Level.INFO, "server", "Connection to the registry server restored: "
                        + regUrlBase);
            }
        } catch (IOException e) {
            if (!wasPingError) {
                wasPingError = true;
                Server.logEvent(logger, Level.WARNING, "server", "Connection to the registry server failed: "
                        + regUrlBase + ": " + getExtendedMessage(e));
            }
        }
    }

    private String getExtendedMessage(Throwable e) {
        // Joins messages along the cause chain with ': '. For example, 'Error contacting URL: u'
        // caused by 'refused' gives 'Error contacting URL: u: refused'. A null message appears as
        // the text null.
        Throwable cause = e.getCause();
        if (cause != null) {
            return e.getMessage() + ": " + getExtendedMessage(cause);
        }
        return e.getMessage();
    }

    private static void sendPostRequest(String urlStr, String urlParams, int connectTimeout) throws IOException {

        // Sends urlParams as a form-encoded POST body and requires HTTP 200. Only the connect
        // timeout is set, in milliseconds. Each stage wraps its IOException in a new one that
        // names the URL and keeps the original as the cause, so getExtendedMessage can show the
        // whole chain.
        HttpURLConnection uc = null;
        try {
            URL url = new URL(urlStr);
            uc = (HttpURLConnection) url.openConnection();
            uc.setRequestMethod("POST");
        } catch (IOException e) {
            throw new IOException("Error creating HTTP connection " + urlStr, e);
        }

        uc.setRequestProperty("User-Agent", "PBR");
        uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        uc.setDoOutput(true);
        uc.setConnectTimeout(connectTimeout);
        try (DataOutputStream wr = new DataOutputStream(uc.getOutputStream())) {
            // writeBytes keeps only the low byte of each char. URL-encoded values consist of ASCII
            // characters, so they pass through unchanged.
            wr.writeBytes(urlParams);
            wr.flush();
        } catch (ConnectException e) {
            throw new IOException("Cannot contact URL: " + urlStr, e);
        } catch (IOException e) {
            throw new IOException("Error contacting URL: " + urlStr, e);
        }

        // Any IOException in this block, including the one thrown for a non-200 code, is rewrapped
        // as a registration error that names the URL.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()))) {
            int responseCode = uc.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Error response from " + urlStr + ": " + responseCode);
            }
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } catch (IOException e) {
            throw new IOException("Error registering at URL: " + urlStr, e);
        }
    }

    private String restartServer() throws InterruptedException {
        // Requests a restart of the server's own service with wait set to false. Returns null or
        // the error text from serviceAction.
        return serviceAction(SERVER_SERVICE, false, "restart");
    }

    private String restartDB(int level) throws InterruptedException {
        // Restarts the database service with level as an extra argument and waits for the command
        // to finish. handleSQLException(null) is then called on the database support whatever the
        // result.
        String msg = serviceAction(DB_SERVICE, true, "restart", Integer.toString(level));
        getServer().getDb().handleSQLException(null);
        return msg;
    }

    private void shutdownServer() {
        // Runs the server shutdown on a timer thread after 500 ms, so the packet handler returns
        // first. The task cancels its own timer in finally, so the timer thread ends after this
        // single run.
        Timer t = new Timer("shutdown-timer");
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    getServer().shutdown();
                } catch (ModuleException e) {
                    logger.log(Level.SEVERE, "Error shutting down the server", e);
                } finally {
                    t.cancel();
                }
            }
        }, 500); // 0.5s
    }

    // **** ITimeConverter ****
    /**
     * Returns component name.
     *
     * @return component name
     */
    @Override
    public String getKey() {
        return getComponent();
    }

    @Override
    public long convertTime(Object connId, long clientTime) {
        
        // A null connId uses an empty key. With a stored offset of +500, client time 2000 becomes
        // 1500. Without a stored offset, the time is returned unchanged.
        String key = connId == null ? "" : connId.toString();
        Long diff = timeDifferences.get(key);
        if (diff != null) {
            return clientTime - diff;
        }
        return clientTime;
    }
    // **** end ITimeConverter ****

    private void handleGetEmailConfig(Object connId) {
        // Without an email component on the watchdog, the sender gets #email-config with
        // 'license'. Otherwise the current mail configuration is broadcast to all connections, not
        // only to the requester.
        WatchDog dog = Server.getWatchDog();
        if (dog.getEmail() == null) {
            sendPacket(connId, "#email-config", "license");
        } else {
            MailConfig cfg = dog.getEmail().getConfiguration();
            sendPacketToAll("email-config", cfg);
        }
    }

    /**
     * Replaces the mail configuration with one deserialized from the packet and broadcasts it. It
     * returns the same 'license' error when email is unavailable.
     */
    private void handleSetEmailConfig(Object connId, ParBase o) {
        WatchDog dog = Server.getWatchDog();
        if (dog.getEmail() == null) {
            sendPacket(connId, "#email-config", "license");
        } else {
            logger.info("Email config changed by " + Server.getPersonName(connId));
            MailConfig cfg = new MailConfig();
            cfg.deserialize(o);
            dog.getEmail().setConfiguration(cfg);
            sendPacketToAll("email-config", cfg);
        }
    }

    /**
     * set-info replaces null with an empty string, so an info value set through a packet is never
     * null.
     */
    public String getServerInfo() {
        return info;
    }

    public String getVersion() {
        return jarVersion;
    }

    public String getRevision() {
        return jarRevision;
    }

    /**
     * Null when the UPGRADES feature is missing, so callers must check for null.
     */
    public UpgradeChecker getUpgradeChecker() {
        return upgradeChecker;
    }

    /**
     * Null under the same condition as getUpgradeChecker.
     */
    public FwUpgradesChecker getFwUpgradeChecker() {
        return fwUpgradeChecker;
    }

    // **** IServiceInfoProvider ****
    @Override
    public String serviceInfo() {
        // Builds a plain-text diagnostic report: the upgrade repository when known, then each
        // physical network interface, then the proxies that the default selector returns for a
        // fixed HTTP URI. Errors are written into the text as 'E: message' lines instead of being
        // thrown.
        StringBuilder bld = new StringBuilder();

        if (upgradeChecker != null) {
            String repo = upgradeChecker.getRepository();
            if (repo != null) {
                bld.append("Repository: ").append(repo).append("\n");
            }
        }

        String mac = Server.getInstance().obtainMac();
        bld.append("Networks: ").append("\n");
        try {
            Enumeration<NetworkInterface> netsEnum = NetworkInterface.getNetworkInterfaces();
            while (netsEnum.hasMoreElements()) {
                NetworkInterface netint = netsEnum.nextElement();

                // Loopback, point-to-point and virtual interfaces are left out of the report.
                if (netint.isLoopback() || netint.isPointToPoint() || netint.isVirtual()) {
                    continue;
                }

                bld.append("  Label: ").append(netint.getDisplayName()).append("\n");
                bld.append("  Name: ").append(netint.getName()).append("\n");

                byte[] macBytes = netint.getHardwareAddress();
                if (macBytes != null && macBytes.length > 0) {
                    bld.append("  MAC: ");
                    String nmac = Server.formatMac(macBytes);
                    bld.append(nmac);
                    // An interface whose formatted MAC matches the server's MAC, ignoring case, is
                    // tagged [Primary]. A null server MAC tags no interface, since
                    // equalsIgnoreCase(null) is false.
                    if (nmac.equalsIgnoreCase(mac)) {
                        bld.append(" [Primary]");
                    }
                    bld.append("\n");
                }

                bld.append("  Up: ").append(netint.isUp()).append("\n");

                List<InterfaceAddress> ifAddresses = netint.getInterfaceAddresses();
                if (ifAddresses.size() > 0) {
                    bld.append("  Addresses:\n");
                    for (InterfaceAddress ifAddress : ifAddresses) {
                        InetAddress addr = ifAddress.getAddress();
                        // Every address that is not IPv4 is labeled IPv6.
                        boolean ip4 = addr instanceof Inet4Address;
                        bld.append("    ").append(ip4 ? "IPv4 " : "IPv6 ").append(addr).append("\n");
                    }
                }
                bld.append("\n");
            }
        } catch (SocketException e) {
            bld.append("E: " + e.getMessage());
            bld.append("\n");
        }

        bld.append("Proxies: ").append("\n");
        List<Proxy> l = null;
        try {
            l = ProxySelector.getDefault().
                    select(new URI("http://www.vendor.example/"));
        } catch (URISyntaxException e) {
            bld.append("E: " + e.getMessage());
        }
        if (l != null) {
            for (Proxy proxy : l) {
                // A DIRECT proxy has a null address and is shown as 'No Proxy'. Other proxies list
                // their type, host name and port.
                InetSocketAddress addr = (InetSocketAddress) proxy.address();
                if (addr == null) {
                    bld.append("  No Proxy\n");
                } else {
                    bld.append("  Type: ").append(proxy.type()).append("\n");
                    bld.append("  Hostname: ").append(addr.getHostName()).append("\n");
                    bld.append("  Port: ").append(addr.getPort()).append("\n");
                    bld.append("\n");
                }
            }
        }
        bld.append("\n");
        return bld.toString();
    }
    // **** end IServiceInfoProvider ****

    private void optimizeDb(Object connId, int level) {
        // Runs on the db-cleanup thread and refuses while maintenance is in progress. Otherwise it
        // deletes idles older than 180 days, then restarts the database service with the given
        // level while holding the DB write lock.
        DatabaseSupport db = getServer().getDb();
        if (db.inMaintenance()) {
            Server.logEvent(Level.WARNING, "db", "DB maintenance in progress");
            sendPacket(connId, "#db-cleanup");
            return;
        }
        // 6 months
        db.deleteAllOldIdles(180);

        // result starts as 'E', so any path that does not finish a successful restart, including a
        // runtime exception, reports #db-cleanup. The reply is sent from finally, after the write
        // lock is released.
        String result = "E";
        db.writeLock();
        try {
            Server.logEvent(Level.INFO, "db", "DB cleanup started");
            result = restartDB(level);
            if (result == null) {
                Server.logEvent(logger, Level.INFO, "db", "DB cleanup done");
            } else {
                Server.logEvent(logger, Level.INFO, "db", "DB cleanup error: " + result);
            }
        } catch (InterruptedException e) {
            result = "DB cleanup iterrupted";
            Server.logEvent(logger, Level.SEVERE, "db", result);
        } finally {
            db.writeUnlock();
            String op = result == null ? "db-cleanup" : "#db-cleanup";
            sendPacket(connId, op);
        }
    }

    private void backupDb(Object connId) {
        // Runs on the db-backup thread and refuses while maintenance is in progress. The backup
        // checker's last-check time is set to now before the user backup runs. The reply is
        // db-backup or #db-backup according to the boolean result.
        DatabaseSupport db = getServer().getDb();
        if (db.inMaintenance()) {
            Server.logEvent(logger, Level.WARNING, "db", "DB maintenance in progress");
            sendPacket(connId, "#db-backup");
            return;
        }

        WatchDog dog = Server.getWatchDog();
        DbBackupChecker checker = dog.getChecker(DbBackupChecker.class);
        // The watchdog may have no backup checker, in which case only the backup runs.
        if (checker != null) {
            checker.setLastCheck(System.currentTimeMillis());
        }
        if (db.userBackup(dog)) {
            sendPacket(connId, "db-backup");
        } else {
            sendPacket(connId, "#db-backup");
        }
    }

}
