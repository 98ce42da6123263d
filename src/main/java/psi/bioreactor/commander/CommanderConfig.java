/*
 * Holds the commander's settings as one shared instance. The first createConfig call reads device
 * settings from the config file through ConfigSession and then parses the command-line options
 * into public fields. Later createConfig calls return the same instance and ignore their
 * arguments, and getConfig returns null until the first call. getDeviceConnectList merges
 * configured TCP addresses with -device arguments into the list the app connects to.
 */
package psi.bioreactor.commander;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.utils.Utilities;

public class CommanderConfig {
    private static final Logger logger = Logger.getLogger(CommanderConfig.class.getName());

    private Pattern portNamePattern;
    private String portNamePath;
    /**
     * Null when devices.tcp.addrs is unset or empty.
     */
    private List<InetSocketAddress> tcpHwAddrs;


    public boolean isGUI = false;
    public List<String> rawDeviceConnectList;
    public String serverTunnelAddr;
    public String serverLogin;
    public String serverPwd;

    public String scriptFile;

    /**
     * The single instance, set once by createConfig.
     */
    public static CommanderConfig server;

    public static synchronized CommanderConfig createConfig(String configFile, String[] args) {
        if (server == null) {
            server = new CommanderConfig(configFile, args);
        }
        return server;
    }

    public static CommanderConfig getConfig() {
        return server;
    }

    public static ConfigSession getInstance() {
        return ConfigSession.getInstance();
    }

    private CommanderConfig(String configFile, String[] args) {
        // The session is created from the file before any property is read.
        ConfigSession cfg = ConfigSession.createInstance(configFile,true);
        String val = cfg.getProperty("devices.serial.portNamePattern",null);
        if (val != null)
            portNamePattern = Pattern.compile(val);

        portNamePath = cfg.getProperty("devices.serial.portNamePath",null);

        val = cfg.getProperty("devices.tcp.addrs",null);
        if (val != null && !val.isEmpty()) {
            // Splits on commas with any surrounding spaces, so "hostA:5000 , hostB:5001" gives two
            // entries. An entry that fails to parse is logged and skipped.
            String[] split = val.split("\\s*,\\s*");
            tcpHwAddrs = new ArrayList<>();
            for (int i = 0; i < split.length; ++i) {
                try {
                    InetSocketAddress sckAddr = Utilities.createInetSocketAddress(split[i]);
                    tcpHwAddrs.add(sckAddr);
                } catch (IndexOutOfBoundsException e) {
                    logger.warning("Invalid tcp address: "+split[i]);
                } catch (NumberFormatException e) {
                    logger.warning("Invalid tcp address: "+split[i]);
                }
            }
        }

        parseCommandLine(args);
    }

    private void printHelp() {
        System.out.println("bioreactor-commander [-help]"
                + " [-gui]"
                + " [-device <address>]"
                + " [-server <address>]"
                + " [-user <user>]"
                + " [-pwd <password>]"
                + " -script < file>\n"
                + "    -help                - print this help\n"
                + "    -gui                 - start the GUI\n"
                + "    -device <address>    - connect to a device at address\n"
                + "    -server <address>    - connect to a server at address\n"
                + "    -user <user>         - user name\n"
                + "    -pwd <pwd>           - password\n"
                + "    -script < file>       - load script from file and run it on the device\n");
    }

    private void parseCommandLine(String[] args) {
        // With no arguments, only the help is printed and every field keeps its default.
        if (args.length == 0) {
            printHelp();
            return;
        }

        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            if (arg.equals("-help")) {
                // -help stops parsing, so options after it are ignored while earlier ones stay
                // set.
                printHelp();
                return;
            }
            else if (arg.equals("-gui")) {
                isGUI = true;
            }
            else if (arg.equals("-device")) {
                // Value options take the next argument. -device may repeat and each value is
                // appended, while -server, -user, -pwd and -script keep their last value.
                ++i;
                arg = args[i];
                if (rawDeviceConnectList == null)
                    rawDeviceConnectList = new ArrayList<>();
                rawDeviceConnectList.add(arg);
            }
            else if (arg.equals("-server")) {
                ++i;
                serverTunnelAddr = args[i];
            }
            else if (arg.equals("-user")) {
                ++i;
                serverLogin = args[i];
            }
            else if (arg.equals("-pwd")) {
                ++i;
                serverPwd = args[i];
            }
            else if (arg.equals("-script")) {
                ++i;
                scriptFile = args[i];
            }
            else if (arg.startsWith("-")) {
                // Unknown dash options are reported and skipped, and arguments without a dash are
                // ignored silently.
                System.err.println("Invalid option "+arg);
            }
        }
    }

    public int getTcpPort() {
        // Read from the session on each call, not cached.
        return ConfigSession.getInstance().getServerTcpPort();
    }

    public Pattern getSerialPortPattern() {
        return portNamePattern;
    }

    public String getSerialPortPath() {
        return portNamePath;
    }

    public Collection<InetSocketAddress> getInetAddrs() {
        return tcpHwAddrs;
    }

    public List<String> getDeviceConnectList() {
        // Builds a new, non-null list on each call: configured TCP addresses as host:port first,
        // then the -device values. For example, configured hostA:5000 plus -device COM3 gives
        // [hostA:5000, COM3].
        List<String> list = new ArrayList<>();

        if (tcpHwAddrs != null) {
            list.addAll(
                    tcpHwAddrs.stream().map(a->a.getHostString() + ":" + a.getPort()).collect(Collectors.toList())
                    );
        }

        if (rawDeviceConnectList != null)
            list.addAll(rawDeviceConnectList);

        return list;
    }
}
