/*
 * Layers a writable Session over a Config that is only read here. Reads check the session first
 * and fall back to the config, while writes and removals go to the session alone. One shared
 * instance is created by createInstance and returned by getInstance. Most other methods build
 * dotted key names for groups, devices, stubs, accessories and sub-systems and pass them to the
 * generic getters. The device-accessory and device-sub-system readers try the device-specific key
 * first and fall back to the general one.
 */
package psi.bioreactor.core.config;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.core.scripting.device.IDeviceSubSystem;
import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.core.utils.Utilities;

public class ConfigSession {
    private static final Logger logger = Logger.getLogger(ConfigSession.class.getName());

    /**
     * Regex for String.split on commas with any whitespace around them, e.g. "a , b,c" splits into
     * a, b and c.
     */
    public static final String MULTI_VAL_SEP = "\\s*,\\s*";

    /**
     * Default for clients.tcp.port when neither the session nor the config sets it.
     */
    public static final int SERVER_TCP_PORT_INT = 2000;
    public static final String SERVER_TCP_PORT_STR = Integer.toString(SERVER_TCP_PORT_INT);

    /**
     * Read once in open, so later setProperty calls on clients.tcp.port do not change it.
     */
    private int serverTcpPort;

    /**
     * Stays null until a createInstance call opens successfully, so getInstance returns null
     * before then.
     */
    private static ConfigSession configSession;

    private final Config config;
    private final Session session;

    public static ConfigSession getInstance() {
        return configSession;
    }

    /**
     * Creates and opens the shared instance on the first call; later calls return it unchanged
     */
    synchronized public static ConfigSession createInstance(String configFile, String sessionFile, boolean forceExists) {
        // A failed open is only logged and leaves the shared instance null, so the call returns
        // null and a later call tries again. Once the instance is set, the arguments of later
        // calls are ignored.
        if (configSession == null) {
            ConfigSession cs = new ConfigSession(configFile, sessionFile);
            try {
                cs.open(forceExists);
                configSession = cs;
            } catch (IOException e) {
                logger.severe("Error opening config file: " + configFile + ": " + e);
            }
        }
        return configSession;
    }


    public static ConfigSession createInstance(String configFile, boolean forceExists) {
        // String.replace swaps every ".config", e.g. "a.config.d/x.config" gives
        // "a.session.d/x.session". A name without ".config" makes the session file the config file
        // itself.
        String sessionFile = configFile.replace(".config", ".session");
        return createInstance(configFile, sessionFile, forceExists);
    }

    public ConfigSession(String configFile, String sessionFile) {
        config = new Config(configFile);
        session = new Session(sessionFile);
    }

    public ConfigSession(String configFile) {
        this(configFile, configFile.replace(".config", ".session"));
    }
    /**
     * Only the config honors forceExists; the session is always opened with false. The port is
     * read after both are open, so a session value overrides the config one. A non-numeric port
     * throws NumberFormatException, which createInstance does not catch.
     */
    public void open(boolean forceExists) throws IOException {
        config.open(forceExists);
        session.open(false);

        // read common properties
        serverTcpPort = Integer.parseInt(getProperty("clients.tcp.port", SERVER_TCP_PORT_STR));
    }

    public int getServerTcpPort() {
        return serverTcpPort;
    }

    /**
     * Names present in both sources appear once in the union.
     */
    public Set<String> propertyNames() {
        Set<String> configSet = config.propertyNames();
        Set<String> sessionSet = session.propertyNames();

        Set<String> join = new HashSet<>();
        join.addAll(configSet);
        join.addAll(sessionSet);
        return join;

    }


    /**
     * matches() needs the whole name to fit, so the pattern device\..* accepts "device.x" but not
     * "xdevice.x".
     */
    public Set<String> propertyNames(Pattern patt) {
        Set<String> configSet = config.propertyNames();
        Set<String> sessionSet = session.propertyNames();

        Set<String> join = new HashSet<>();
        for (String propName: configSet) {
            if (patt.matcher(propName).matches())
                join.add(propName);
        }
        for (String propName: sessionSet) {
            if (patt.matcher(propName).matches())
                join.add(propName);
        }
        return join;

    }

    public boolean hasProperty(String name) {
        return config.hasProperty(name) || session.hasProperty(name);
    }

    /**
     * Return the session value of a property, falling back to the config value
     */
    public String getProperty(String name, String defaultValue) {
        // The default is passed only to the config lookup, so it applies only when neither source
        // holds the name.
        String val = session.getProperty(name, null);
        if (val == null)
            val = config.getProperty(name, defaultValue);
        return val;
    }

    /**
     * Unlike Config.getDoubleProperty, this parses with Double.parseDouble. Here any present but
     * malformed numeric value throws NumberFormatException instead of returning the default.
     */
    public double getDoubleProperty(String name, double defaultValue) {
        String val = getProperty(name, null);
        if (val != null)
            return Double.parseDouble(val);
        return defaultValue;
    }

    public int getIntProperty(String name, int defaultValue) {
        String val = getProperty(name, null);
        if (val != null)
            return Integer.parseInt(val);
        return defaultValue;
    }

    public long getLongProperty(String name, long defaultValue) {
        String val = getProperty(name, null);
        if (val != null)
            return Long.parseLong(val);
        return defaultValue;
    }


    /**
     * Any text other than "true", ignoring case, gives false, even when the default passed was
     * true.
     */
    public boolean getBoolProperty(String name, boolean defaultValue) {
        String val = getProperty(name, null);
        if (val != null)
            return Boolean.parseBoolean(val);
        return defaultValue;
    }

    /**
     * Same as the three-argument form with notifyDirty true. Writes reach the session only, never
     * the config file.
     */
    public void setProperty(String name, Object value) {
        session.setProperty(name, value, true);
    }

    public void setProperty(String name, Object value, boolean notifyDirty) {
        session.setProperty(name, value, notifyDirty);
    }

    /**
     * Removes only the session entry, so a name that is also in the config reads back with its
     * config value afterwards.
     */
    public void removeProperty(String name) {
        session.removeProperty(name, true);
    }

    public void removeProperty(String name, boolean notifyDirty) {
        session.removeProperty(name, notifyDirty);
    }

    public void saveSession() {
        session.save();
    }

    /**
     * A null group gives "group.temp" for key temp; a group with key g1 gives "group.[g1].temp".
     */
    public static String getGroupKey(IGroup group, String key) {
        if (group == null)
            return "group." + key;
        return "group.[" + group.getKey() + "]." + key;
    }

    public Boolean getGroupBoolProperty(IGroup group, String key, boolean defaultValue) {
        return getBoolProperty(getGroupKey(group, key), defaultValue);
    }

    public double getGroupDoubleProperty(IGroup group, String key, double defaultValue) {
        return getDoubleProperty(getGroupKey(group, key), defaultValue);
    }

    public int getGroupIntProperty(IGroup group, String key, int defaultValue) {
        return getIntProperty(getGroupKey(group, key), defaultValue);
    }

    public String getGroupProperty(IGroup group, String key, String defaultValue) {
        return getProperty(getGroupKey(group, key), defaultValue);
    }

    public void setGroupProperty(IGroup group, String key, Object value) {
        setProperty(getGroupKey(group, key), value );
    }

    public void setGroupProperty(IGroup group, String key, Object value, boolean notifyDirty) {
        setProperty(getGroupKey(group, key), value, notifyDirty);
    }

    public boolean hasGroupProperty(IGroup group, String key) {
        return hasProperty(getGroupKey(group, key));
    }

    /**
     * Uses device.getId(), whereas getDeviceAccKey and getDeviceSubSysKey use device.getKey(). For
     * example, id 3 and key ph give "device.[3].ph".
     */
    public static String getDeviceKey(IDevice device, String key) {
        if (device == null)
            return "device." + key;
        return "device.[" + device.getId() + "]." + key;
    }

    /**
     * The bracketed part is stub.getKey() passed through Utilities.shortConnId.
     */
    public static String getStubKey(IIdentificable stub, String key) {
        if (stub == null)
            return "stub." + key;
        return "stub." + "[" + Utilities.shortConnId(stub.getKey()) + "]." +  key;
    }


    public Boolean getDeviceBoolProperty(IDevice device, String key, boolean defaultValue) {
        return getBoolProperty(getDeviceKey(device, key), defaultValue);
    }

    public double getDeviceDoubleProperty(IDevice device, String key, double defaultValue) {
        return getDoubleProperty(getDeviceKey(device, key), defaultValue);
    }

    public int getDeviceIntProperty(IDevice device, String key, int defaultValue) {
        return getIntProperty(getDeviceKey(device, key), defaultValue);
    }

    public String getDeviceProperty(IDevice device, String key, String defaultValue) {
        return getProperty(getDeviceKey(device, key), defaultValue);
    }

    public void setDeviceProperty(IDevice device, String key, Object value) {
        setProperty(getDeviceKey(device, key), value );
    }

    public void setStubProperty(IIdentificable stub, String key, Object value) {
        setProperty(getStubKey(stub, key), value );
    }

    public boolean hasDeviceProperty(IDevice dev, String key) {
        return hasProperty(getDeviceKey(dev, key));
    }


    ////// Accessory methods ///////
    public static String getAccKey(String accKey, String key) {
        // accKey lamp and key on give "accessory.[lamp].on". A null accKey is written as the text
        // null.
        return "accessory.[" + accKey + "]." + key;
    }

    public boolean getAccessoryBoolProperty(String accKey, String key, boolean defaultValue) {
        return getBoolProperty(getAccKey(accKey, key), defaultValue);
    }

    public double getAccessoryDoubleProperty(String accKey, String key, double defaultValue) {
        return getDoubleProperty(getAccKey(accKey, key), defaultValue);
    }

    public int getAccessoryIntProperty(String accKey, String key, int defaultValue) {
        return getIntProperty(getAccKey(accKey, key), defaultValue);
    }

    public String getAccessoryProperty(String accKey, String key, String defaultValue) {
        return getProperty(getAccKey(accKey, key), defaultValue);
    }

    public void setAccessoryProperty(String accKey, String key, Object value) {
        setProperty(getAccKey(accKey, key), value );
    }

    public boolean hasAccessoryProperty(String accKey, String key) {
        return hasProperty(getAccKey(accKey, key));
    }

    ////// DeviceAccessory methods ///////
    public static String getDeviceAccKey(IDevice device, String accKey, String key) {
        // A null device yields exactly the getAccKey string, so with a null device the
        // device-accessory readers look up the general key on both branches.
        if (device == null)
            return "accessory.[" + accKey + "]." + key;
        return "device.[" + device.getKey() + "].[" + accKey + "]." + key;
    }

    /**
     * Return accessory properties but with device property override if exist
     */
    public boolean getDeviceAccessoryBoolProperty(IDevice device, String accKey, String key, boolean defaultValue) {
        // The device key is tried first, e.g. "device.[R1].[lamp].on", then the general
        // "accessory.[lamp].on". The double, int and string variants below follow the same order.
        if (hasDeviceAccessoryProperty(device, accKey, key))
            return getBoolProperty(getDeviceAccKey(device, accKey, key), defaultValue);
        return getBoolProperty(getAccKey(accKey, key), defaultValue);
    }

    public double getDeviceAccessoryDoubleProperty(IDevice device, String accKey, String key, double defaultValue) {
        if (hasDeviceAccessoryProperty(device, accKey, key))
            return getDoubleProperty(getDeviceAccKey(device, accKey, key), defaultValue);
        return getDoubleProperty(getAccKey(accKey, key), defaultValue);
    }

    public int getDeviceAccessoryIntProperty(IDevice device, String accKey, String key, int defaultValue) {
        if (hasDeviceAccessoryProperty(device, accKey, key))
            return getIntProperty(getDeviceAccKey(device, accKey, key), defaultValue);
        return getIntProperty(getAccKey(accKey, key), defaultValue);
    }

    public String getDeviceAccessoryProperty(IDevice device, String accKey, String key, String defaultValue) {
        if (hasDeviceAccessoryProperty(device, accKey, key))
            return getProperty(getDeviceAccKey(device, accKey, key), defaultValue);
        return getProperty(getAccKey(accKey, key), defaultValue);

    }

    /**
     * Writes the device-specific key only. With a null device this writes the general accessory
     * key instead.
     */
    public void setDeviceAccessoryProperty(IDevice device, String accKey, String key, Object value) {
        setProperty(getDeviceAccKey(device, accKey, key), value );
    }

    public boolean hasDeviceAccessoryProperty(IDevice device, String accKey, String key) {
        return hasProperty(getDeviceAccKey(device, accKey, key));
    }


    /////////// Sub-system methods //////////

    private static String getSubSysKey(IDeviceSubSystem sys, String key) {
        // Has no device or group prefix: sub-system key pump and key speed give "pump.speed". A
        // null sys throws NullPointerException.
        return sys.getKey() + "." + key;
    }

    public boolean hasSubSysProperty(IDeviceSubSystem sys, String key) {
        return hasProperty(getSubSysKey(sys, key));
    }

    public static String getDeviceSubSysKey(IDeviceSubSystem sys, String key) {
        // Wraps the owning device's key, so device key R1 gives "device.[R1].pump.speed". The char
        // literals ']' and '.' are appended as text, because the left operand is already a String
        // by then.
        return "device." + "[" + sys.getDevice().getKey()+ ']' + '.' + sys.getKey() + '.' + key;
    }

    public boolean hasDeviceSubSysProperty(IDeviceSubSystem sys, String key) {
        String propName = getDeviceSubSysKey(sys, key);
        return hasProperty(propName);
    }

    /**
     * Tries the device-specific key first, then the device-independent sub-system key. The double,
     * int and string variants below use the same two-step lookup.
     */
    public boolean getDeviceSubSysBoolProperty(IDeviceSubSystem sys, String key, boolean defaultValue) {
        if (hasDeviceSubSysProperty(sys, key))
            return getBoolProperty(getDeviceSubSysKey(sys, key), defaultValue);
        return getBoolProperty(getSubSysKey(sys, key), defaultValue);
    }

    public double getDeviceSubSysDoubleProperty(IDeviceSubSystem sys, String key, double defaultValue) {
        if (hasDeviceSubSysProperty(sys, key))
            return getDoubleProperty(getDeviceSubSysKey(sys, key), defaultValue);
        return getDoubleProperty(getSubSysKey(sys, key), defaultValue);
    }

    public int getDeviceSubSysIntProperty(IDeviceSubSystem sys, String key, int defaultValue) {
        if (hasDeviceSubSysProperty(sys, key))
            return getIntProperty(getDeviceSubSysKey(sys, key), defaultValue);
        return getIntProperty(getSubSysKey(sys, key), defaultValue);
    }

    public String getDeviceSubSysProperty(IDeviceSubSystem sys, String key, String defaultValue) {
        if (hasDeviceSubSysProperty(sys, key))
            return getProperty(getDeviceSubSysKey(sys, key), defaultValue);
        return getProperty(getSubSysKey(sys, key), defaultValue);
    }

    /**
     * Only the device-specific key is written, so the shared sub-system value used by other
     * devices stays as it was.
     */
    public void setDeviceSubSysProperty(IDeviceSubSystem sys, String key, Object value) {
        String propName = getDeviceSubSysKey(sys, key);
        setProperty(propName, value );
    }

}
