/*
 * Abstract base for every accessory: it holds a full key made of a system key and an accessory key
 * joined by ".", a display name that may be HTML-wrapped, a Value carrying unit, min and max, an
 * error text, a warning counter, a stack of controller names, calibration ids and a raw-measure
 * flag. Subclasses supply only getType, and the sensor and regulator tests are derived from it.
 * supportedPhaseTypes builds the default phase list, loading one script shared by all instances,
 * and defaultStages turns that list into a starting protocol. Static helpers build and split keys
 * and add text inside or strip the HTML wrapper of names.
 */
package psi.bioreactor.core.accessories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.protocol.ActionPeriodPhase;
import psi.bioreactor.core.protocol.EmptyProtocolException;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptActionPeriodPhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.utils.Utilities;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "acc")
public abstract class AccessoryBase implements IAccessory {

    private static final Logger logger = Logger.getLogger(AccessoryBase.class.getName());

    public static final String KEY_SEP = ".";

    public static final String PATTERN_KEY_SEP = "\\.";

    public static final String RAW_UNIT_PREFIX = "_raw_";

    public static final String HTML_START = "<html><nobr>";

    public static final String HTML_END = "</nobr></html>";

    public static final int DEFAULT_RECORDING_ACTION_PERIOD_SEC = 60;

    private static String testScript;

    /**
     * A null system key becomes ".*", so any system part matches; accPattern is inserted as regex,
     * not quoted, and the result is anchored at both ends, e.g. buildPattern(null, "light-.*")
     * compiles "^.*\.light-.*$".
     */
    public static Pattern buildPattern(String sysKeyPattern, String accPattern) {
        if (sysKeyPattern == null) {
            sysKeyPattern = ".*";
        }
        return Pattern.compile("^" + sysKeyPattern + PATTERN_KEY_SEP + accPattern + "$");
    }

    /**
     * A null system key yields the bare accessory key; otherwise ("reactor", "ph") gives
     * "reactor.ph".
     */
    public static String buildKey(String sysKey, String accKey) {
        return (sysKey == null) ? accKey : (sysKey + KEY_SEP + accKey);
    }

    /**
     * Splits at the last separator, so "a.b.c" gives "c"; a key without a separator is returned
     * whole because lastIndexOf gives -1.
     */
    public static String getAccKey(String fullKey) {
        return fullKey.substring(fullKey.lastIndexOf(KEY_SEP) + 1);
    }

    /**
     * "a.b.c" gives "a.b"; the key must contain a separator, since with none substring(0, -1)
     * throws StringIndexOutOfBoundsException.
     */
    public static String getSysKey(String fullKey) {
        return fullKey.substring(0, fullKey.lastIndexOf(KEY_SEP));
    }

    @XmlAttribute(name = "key")
    private String key;

    @XmlElement(name = "name")
    private String name;

    /**
     * Left null by the no-arg constructor; each of the other constructors creates it, and the
     * value, limit and unit accessors all delegate to it.
     */
    private Value theValue;

    private String error;

    /**
     * Counter rather than a flag: incWarning and decWarning can be paired, and hasWarning stays
     * true until every increment is undone.
     */
    private volatile int warnLevel;

    private Controller controller;

    protected int sortOrder;

    @XmlElement(name = "fmt")
    protected String fmtString;

    /**
     * Created on the first putCalibrationId; both accessors are synchronized on this instance.
     */
    private Map<String, Integer> calibrationIds;

    private boolean rawMeasure;

    public AccessoryBase() {
    }

    /**
     * Copies key, name, format, sort order, unit, limits and current value; error, warnings,
     * controllers, calibration ids and the raw flag start fresh.
     */
    public AccessoryBase(IAccessory source) {
        this.key = source.getKey();
        this.name = source.getName();
        this.fmtString = source.getFmtString();
        this.sortOrder = source.getSortOrder();

        theValue = new Value(source.getUnit(), source.getMin(), source.getMax());
        theValue.setValue(source.getValue());

    }

    public AccessoryBase(String accKey, String sysKey, String name, String unit, String fmtString, double min, double max) {
        this(buildKey(sysKey, accKey), name, unit, fmtString, min, max);
    }

    public AccessoryBase(String accKey, String sysKey, String name, String fmtString, Value v) {
        this(buildKey(sysKey, accKey), name, fmtString, v);
    }

    public AccessoryBase(String wholeKey, String name, String unit, String fmtString, double min, double max) {
        this.key = wholeKey;
        this.name = name;
        this.fmtString = fmtString;

        theValue = new Value(unit, min, max);
    }

    public AccessoryBase(String wholeKey, String name, String fmtString, Value v) {
        this.key = wholeKey;
        this.name = name;
        this.fmtString = fmtString;

        theValue = new Value(v);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    public Value getScalar() {
        return theValue;
    }

    /**
     * Strips every tag, so "<html><nobr>pH</nobr></html>" gives "pH".
     */
    public String plainName() {
        return name.replaceAll("<[^>]+>", "");
    }

    public void setName(String newName) {
        this.name = newName;
    }

    @Override
    public double getValue() {
        return theValue.getValue();
    }

    public void setValue(double value) {
        theValue.setValue(value);
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public boolean hasError() {
        return getError() != null;
    }

    /**
     * Returns true only when the stored error changes: clearing an existing error or storing a
     * different message; clearing when none is set, or repeating the same text, returns false.
     */
    public boolean setError(String err) {
        if (hasError() && err == null) {
            error = null;
            return true;
        } else if (err != null && !err.equals(getError())) {
            error = err;
            return true;
        }

        return false;
    }

    @Override
    public boolean hasWarning() {
        return warnLevel > 0;
    }

    public void incWarning() {
        warnLevel++;
    }

    /**
     * Never goes below zero, so an extra decrement cannot mask a later warning.
     */
    public void decWarning() {
        if (warnLevel > 0) {
            warnLevel--;
        }
    }

    public void setWarning(int warn) {
        warnLevel = warn;
    }

    @Override
    public String getFmtString() {
        return fmtString;
    }

    public void setFmtString(String fmtStr) {
        fmtString = fmtStr;
    }

    @Override
    public double getMax() {
        return theValue.getMax();
    }

    public void setMax(double value) {
        theValue.setMax(value);
    }

    @Override
    public double getMin() {
        return theValue.getMin();
    }

    public void setMin(double value) {
        theValue.setMin(value);
    }

    /**
     * In raw mode the stored unit gets the raw prefix, e.g. "%" becomes "_raw_%"; the stored unit
     * itself is untouched.
     */
    @Override
    public String getUnit() {
        if (!isRawMeasure()) {
            return theValue.getUnit();
        } else {
            return RAW_UNIT_PREFIX + theValue.getUnit();
        }
    }

    @XmlElement(name = "unit")
    public void setUnit(String unit) {
        theValue.setUnit(unit);
    }

    /**
     * In raw mode the user unit comes from getRawUnit instead of the stored unit; getUserUnitN
     * always reports the stored unit.
     */
    @Override
    public String getUserUnit() {
        if (!isRawMeasure()) {
            return theValue.getUserUnit();
        } else {
            return Value.getUserUnit(getRawUnit());
        }
    }

    @Override
    public String getRawUnit() {
        return "(raw)";
    }

    public String getUserUnitN() {
        return theValue.getUserUnit();
    }

    @Override
    public String getControlledBy() {
        return controller == null ? null : controller.getControlledBy();
    }

    /**
     * Returns true while no controller has ever been registered; once the Controller exists, an
     * emptied stack makes this false for every name.
     */
    public boolean isControlledBy(String ctrl) {
        return controller == null || controller.isControlledBy(ctrl);
    }

    public Collection<String> getControllers() {
        return controller == null ? null : controller.controllers();
    }

    /**
     * Setting creates the Controller on first use and delegates to addControlledBy, so a null name
     * with set=true clears all controllers; unsetting with no Controller returns false.
     */
    @Override
    public boolean setControlledBy(String controlledByName, boolean set) {
        if (set) {
            if (controller == null) {
                controller = new Controller();
            }

            return controller.addControlledBy(controlledByName);
        } else {
            if (controller == null) {
                return false;
            }
            return controller.removeControlledBy(controlledByName);
        }
    }

    @Override
    public int getGraphStyle() {
        return 1;
    }

    @Override
    public abstract EAccessoryType getType();

    @Override
    public final boolean isSensor() {
        return getType() == EAccessoryType.SENSOR
                || getType() == EAccessoryType.EXTRA_SENSOR;
    }

    @Override
    public final boolean isSimpleSensor() {
        return getType() == EAccessoryType.SENSOR;
    }

    @Override
    public final boolean isRegulator() {
        return getType() == EAccessoryType.REGULATOR;
    }

    /**
     * A null argument sorts before this accessory; otherwise order is by sort order, then by key,
     * e.g. equal sort orders compare "r1.ph" before "r1.temp".
     */
    @Override
    public int compareTo(IAccessory acc) {
        if (acc == null) {
            return 1;
        } else if (acc == this) {
            return 0;
        }

        int res = Integer.compare(getSortOrder(), acc.getSortOrder());
        if (res == 0) {
            res = getKey().compareTo(acc.getKey());
        }
        return res;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Returns -1 when no id is stored for that type.
     */
    public synchronized int getCalibrationId(String calibType) {
        if (calibrationIds != null && calibrationIds.containsKey(calibType)) {
            return calibrationIds.get(calibType);
        } else {
            return -1;
        }
    }

    public synchronized void putCalibrationId(String calibType, int calibId) {
        if (calibrationIds == null) {
            calibrationIds = new HashMap<>(4);
        }

        calibrationIds.put(calibType, calibId);
    }

    @Override
    public ECalibFunction getCalibFunction(String calibType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMinCalibPoints(String calibType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRawMeasure() {
        return rawMeasure;
    }

    /**
     * Returns true only when the flag actually flips.
     */
    @Override
    public boolean setRawMeasure(boolean raw) {
        boolean ret = (rawMeasure != raw);
        rawMeasure = raw;
        return ret;
    }

    @Override
    public void deviceConnected() {
    }

    @Override
    public void deviceDisconnected() {
    }

    /**
     * On IOException the failure is logged and an empty script is returned, so callers never see
     * the exception.
     */
    protected static String loadScript(String scriptName) {
        String ret;

        try {
            ret = Utilities.readResourceFile(scriptName);
        } catch (IOException e) {
            logger.severe("Cannot load " + scriptName + ": " + e.getMessage());
            ret = "";
        }

        return ret;
    }

    public int getInitialRecordingActionPeriodSec() {
        return DEFAULT_RECORDING_ACTION_PERIOD_SEC;
    }

    /**
     * The script is read once into a static field shared by every instance. The array always holds
     * three phases in this order, and a zero recording period is replaced by the 60 s default and
     * logged.
     */
    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        if (testScript == null) {
            testScript = loadScript("/scripts/default/accessorybase.js");
        }

        int actionPeriod = getInitialRecordingActionPeriodSec();
        if (actionPeriod == 0) {
            actionPeriod = DEFAULT_RECORDING_ACTION_PERIOD_SEC;
            logger.severe("Invalid action period detected: " + getKey());
        }

        return new AbstractPhase<?>[]{new ActionPeriodPhase(actionPeriod), new OffPhase(true),
            new ScriptActionPeriodPhase(testScript)};
    }

    /**
     * Returns null when no phases are supported. If the first phase is a config phase, one 86400 s
     * stage is built; otherwise makeEmpty gives an empty list, else one 43200 s stage. An
     * EmptyProtocolException is swallowed, so a non-null list may still be empty.
     */
    public List<ProtocolStage> defaultStages(boolean makeEmpty, boolean allowConfig) {
        // phases
        AbstractPhase<?>[] supported = supportedPhaseTypes();
        if (supported == null || supported.length == 0) {
            return null;
        }

        List<ProtocolStage> stages = null;

        if (supported[0].isConfig()) { // create config stage
            stages = new ArrayList<>(1);

            try {
                ProtocolStage stage = new ProtocolStage(this, allowConfig);
                stage.setDuration(24 * 60 * 60); // 1 Day
                stages.add(stage);
            } catch (EmptyProtocolException e) {
            }
        } else if (makeEmpty) { // empty stages
            stages = new ArrayList<>(0);
        } else { // single stage
            stages = new ArrayList<>(1);

            try {
                ProtocolStage stage = new ProtocolStage(this, allowConfig);
                stage.setDuration(12 * 60 * 60); // 12 h
                stages.add(stage);
            } catch (EmptyProtocolException e) {
            }
        }

        return stages;
    }

    @Override
    public String toString() {
        return getKey();
    }

    /**
     * For an HTML name the text goes right after the opening wrapper, so "<html><nobr>pH" with
     * "Avg " gives "<html><nobr>Avg pH"; a plain name simply gets the prefix.
     */
    public static String prependName(String name, String prepend) {
        if (name.startsWith(HTML_START)) {
            return name.replace(HTML_START, HTML_START + prepend);
        } else {
            return prepend + name;
        }
    }

    /**
     * Mirrors prependName: for HTML names the text goes before the closing wrapper.
     */
    public static String appendName(String name, String append) {
        if (name.endsWith(HTML_END)) {
            return name.replace(HTML_END, append + HTML_END);
        } else {
            return name + append;
        }
    }

    public static boolean isHtml(String str) {
        return (str != null && str.startsWith("<html>"));
    }

    /**
     * True when "</" appears anywhere, whereas isHtml needs the string to start with "<html>".
     */
    public static boolean containsHtml(String str) {
        return (str != null && str.contains("</"));
    }

    public static String wrapToHtml(String str) {
        return HTML_START + str + HTML_END;
    }

    /**
     * Removes only the exact wrapper strings; inner tags stay, unlike plainName.
     */
    public static String removeHtml(String str) {
        return str.replace(HTML_START, "").replace(HTML_END, "");
    }

    /**
     * Stack of controller names whose top is the active controller; each name appears at most
     * once.
     */
    static class Controller {

        private final Stack<String> controlledBy;

        Controller() {
            controlledBy = new Stack<>();
        }

        boolean isEmpty() {
            return controlledBy.isEmpty();
        }

        Collection<String> controllers() {
            // Returns a copy of the stack, so callers cannot change the controller list through
            // it.
            return (Collection<String>) controlledBy.clone();
        }

        String getControlledBy() {
            return controlledBy.isEmpty() ? null : controlledBy.peek();
        }

        boolean isControlledBy(String ctrl) {
            return controlledBy.contains(ctrl);
        }

        /**
         * Returns true when the stack changes. Null clears all and reports whether anything was
         * there; a new name is pushed; a name already on top gives false; a name lower down moves
         * to the top, e.g. [A, B] plus A gives [B, A] and true.
         */
        boolean addControlledBy(String controlledByName) {
            if (controlledByName == null) {
                boolean ret = controlledBy.size() > 0;
                controlledBy.clear();
                return ret;
            }

            int idx = controlledBy.indexOf(controlledByName);
            if (idx < 0) {
                controlledBy.add(controlledByName);
                return true;
            }

            if (idx == controlledBy.size() - 1) {
                return false;
            } else {
                controlledBy.remove(idx);
                controlledBy.add(controlledByName);
                return true;
            }
        }

        /**
         * Returns true only when the removed name was on top, i.e. the active controller changed:
         * from [A, B], removing B leaves size 1 equal to its old index and gives true, while
         * removing A gives false.
         */
        boolean removeControlledBy(String controlledByName) {
            if (controlledByName == null) {
                boolean ret = controlledBy.size() > 0;
                controlledBy.clear();
                return ret;
            }

            int idx = controlledBy.indexOf(controlledByName);
            if (idx >= 0) {
                controlledBy.remove(controlledByName);
                return idx == controlledBy.size();
            } else {
                return false;
            }
        }
    }
}
