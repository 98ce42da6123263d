/*
 * Builds one process-wide server configuration from a config file and the command-line arguments.
 * createConfig creates the ConfigSession instance and reads the serial port name pattern and path
 * from it. It then merges the TCP device addresses in a fixed order: the base list first, then the
 * added entries, then the removed entries. Last, it scans the arguments for -console. getConfig
 * returns null until createConfig has run, while getTcpPort asks the ConfigSession again on every
 * call.
 */
package psi.bioreactor.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.utils.Utilities;

/**
 * Holds the configuration for the server, if anything is set in the
 * configuration file
 */
public class ServerConfig
{
	private static final Logger logger = Logger.getLogger(ServerConfig.class.getName());
	private Pattern portNamePattern;
	private String portNamePath;
	private List<InetSocketAddress> tcpHwAddrs;
	private boolean supportsConsole;
	public static ServerConfig server;

	/**
	 * Only the first call's configFile and args take effect; later calls return the existing
	 * instance and ignore their arguments.
	 */
	public static synchronized ServerConfig createConfig(String configFile, String[] args)
	{
		if (server == null)
			server = new ServerConfig(configFile, args);
		return server;
	}

	public static ServerConfig getConfig()
	{
		return server;
	}

	public static ConfigSession getInstance()
	{
		return ConfigSession.getInstance();
	}

	private ServerConfig(String configFile, String[] args)
	{
		ConfigSession cfg = ConfigSession.createInstance(configFile, true);
		String val = cfg.getProperty("devices.serial.portNamePattern", null);
		if (val != null)
			portNamePattern = Pattern.compile(val);
		portNamePath = cfg.getProperty("devices.serial.portNamePath", null);
		val = cfg.getProperty("devices.tcp.addrs", null);
		// Removals run after both additions, so an address listed as removed is dropped even if
		// the base list has it; List.remove drops only the first equal entry.
		configureTcpAddresses(val, true);
		val = cfg.getProperty("devices.tcp.addrs.added", null);
		configureTcpAddresses(val, true);
		val = cfg.getProperty("devices.tcp.addrs.removed", null);
		configureTcpAddresses(val, false);
		parseCommandLine(args);
	}

	/**
	 * Splits on commas with any surrounding whitespace, so "h1:80 , h2:81" gives two entries. An
	 * unparsable entry is logged and skipped while the rest are still applied. The list stays null
	 * while every property is null or empty.
	 */
	private void configureTcpAddresses(String val, boolean add)
	{
		if (val != null && !val.isEmpty())
		{
			String[] split = val.split("\\s*,\\s*");
			if (tcpHwAddrs == null)
				tcpHwAddrs = new ArrayList<InetSocketAddress>();
			for (int i = 0; i < split.length; i++)
			{
				try
				{
					InetSocketAddress sckAddr = Utilities.createInetSocketAddress(split[i]);
					if (add)
						tcpHwAddrs.add(sckAddr);
					else
						tcpHwAddrs.remove(sckAddr);
				} catch (IllegalArgumentException e)
				{
					logger.warning("Invalid tcp address: " + split[i] + ": " + e.toString());
				}
			}
		}
	}

	private void parseCommandLine(String[] args)
	{
		if (args == null)
			return;
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			// -shutdown and -console are accepted. Any other dash option is reported, and
			// arguments without a dash are ignored.
			if (arg.equals("-shutdown"))
				continue;
			// -console: 'q' and Enter on the console shut the server down
			if (arg.equals("-console"))
			{
				supportsConsole = true;
				continue;
			}

			if (arg.startsWith("-"))
				System.err.println("Invalid option " + arg);
		}
	}

	public int getTcpPort()
	{
		return ConfigSession.getInstance().getServerTcpPort();
	}

	public boolean supportsConsole()
	{
		return supportsConsole;
	}

	public Pattern getSerialPortPattern()
	{
		return portNamePattern;
	}

	public String getSerialPortPath()
	{
		return portNamePath;
	}

	public Collection<InetSocketAddress> getInetAddrs()
	{
		// Returns the internal list itself, or null when no TCP address property was set.
		return tcpHwAddrs;
	}
}
