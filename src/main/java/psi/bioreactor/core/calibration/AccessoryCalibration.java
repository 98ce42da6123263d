/*
 * A calibration for one accessory: a function type, its fitted constants and correlation, the
 * measured points, and details about who made it and on which device. Points are added with
 * addPoint, and computeConstants fits them by regression into funcConsts. calibrateRawValue then
 * turns raw readings into calibrated values. The calibration can be sent as a short or full map
 * through serialize and deserialize, or bound to XML through its annotated fields and setters.
 * compatibleWith decides whether another calibration can stand in for this one.
 */
package psi.bioreactor.core.calibration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.regression.ETrendFunction;
import psi.bioreactor.core.regression.Regression;
import psi.bioreactor.core.regression.RegressionArrayProvider;
import psi.bioreactor.core.regression.RegressionDataProvider;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.CalibPoint;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.calibration.IAccessoryCalibration;
import psi.bioreactor.core.utils.Utilities;

/**
 * With access type NONE, only the annotated fields and setters are bound to XML. The id is bound
 * as an attribute through setId.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "calibration-base")
public class AccessoryCalibration<T extends IAccessory> implements PacketSerializable,
        IAccessoryCalibration<T>,
        Comparable<AccessoryCalibration<?>> {

    /**
     * The full constructor sets this to -1. It is otherwise set through setId or deserialize.
     */
    private int id;
    protected int userId;
    protected String userName;
    @XmlElement(name = "func")
    protected ECalibFunction funcType;
    @XmlElementWrapper(name = "constants")
    @XmlElement(name = "c")
    protected double[] funcConsts;
    protected double correlation;
    @XmlElement(name = "point")
    @XmlElementWrapper(name = "points")
    protected final List<CalibPoint> points;
    protected long createdMs;
    // Type string the same for compatible calibrations
    private String calibType;
    // User extendable name
    @XmlElement(name = "label")
    private String calibName;
    /**
     * The accessory object is not part of either serialized form, so after deserialization it is
     * null and only accKey identifies the accessory.
     */
    protected T acc;
    @XmlElement(name = "accKey")
    protected String accKey;
    private String accSn;
    private int deviceId;
    private String notes;
    protected PropertyMap context;

    /**
     * funcType stays null here, so isPartialLoad reports true until deserialize fills it.
     */
    public AccessoryCalibration() {
        acc = null;
        points = new ArrayList<>();
    }

    public AccessoryCalibration(T acc) {
        this.acc = acc;
        points = new ArrayList<>();
    }

    /**
     * Needs a non-null acc, because funcType comes from the accessory and its constant count sizes
     * funcConsts. The points list is pre-sized to the accessory's minimum number of points.
     */
    public AccessoryCalibration(T acc, int devId, String calibType, String calibName) {
        this.calibType = calibType;
        this.calibName = calibName;
        this.acc = acc;
        this.accKey = acc == null ? null : acc.getKey();
        this.accSn = "N/A";
        this.deviceId = devId;
        this.id = -1;
        if (acc != null) {
            funcType = acc.getCalibFunction(calibType);
        }
        funcConsts = new double[funcType.getConstsCount()];
        final int minPoints = getMinMeasures();
        points = new ArrayList<>(minPoints);
    }

    /**
     * Copies the serial number, points and notes, then refits the constants from the copied
     * points. The point objects themselves are shared, not cloned. Id, type and function are kept.
     */
    public void copyFrom(AccessoryCalibration<?> calibClone) {
        this.accSn = calibClone.getAccessorySn();
        this.points.clear();
        this.points.addAll(calibClone.points);
        this.notes= calibClone.notes;
        computeConstants();
    }

    /**
     * Copies only the constants. Cloning the array keeps later refits of either calibration from
     * affecting the other.
     */
    public void copyTo(AccessoryCalibration<?> calibClone) {
        if (this.funcConsts != null) {
            calibClone.funcConsts = this.funcConsts.clone();
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @XmlAttribute
    public void setId(int idP) {
        id = idP;
    }

    @Override
    public String getKey() {
        // Joins the accessory key and the type with ":".
        return getAccessoryKey() + ":" + getType();
    }

    @Override
    public String getType() {
        return calibType;
    }

    @XmlElement(name = "type")
    public void setType(String keyP) {
        calibType = keyP;
    }

    /**
     * The custom name wins. Otherwise the name is built from the accessory's name, or from accKey
     * when no accessory is attached, with the type added in parentheses.
     */
    @Override
    public String getName() {
        if (calibName != null) {
            return calibName;
        } else if (acc != null) {
            return AccessoryBase.appendName(acc.getName(), " (" + getType() + ")");
        } else {
            return getAccessoryKey() + " (" + getType() + ")";
        }
    }

    @Override
    public String getCustomName() {
        return calibName;
    }

    @Override
    public void setCustomName(String custom) {
        calibName = custom;
    }

    @Override
    public String plainName() {
        final String name = getName();
        // Removes anything shaped like a tag, so "<b>pH</b> (ph)" becomes "pH (ph)".
        return (name != null) ? name.replaceAll("<[^>]+>","") : null;
    }


    @Override
    public ECalibFunction getFuncType() {
        return funcType;
    }

    @Override
    public double getCorrelation() {
        return correlation;
    }

    @XmlElement
    public void setCorrelation(double d) {
        correlation = d;
    }

    @Override
    public T getAccessory() {
        return acc;
    }

    @Override
    public String getAccessoryKey() {
        return accKey;
    }

    /**
     * Keys that begin with the actinic-light prefix all map to one shared key, so calibrations of
     * different lights with that prefix match weakly in compatibleWith.
     */
    @Override
    public String getCompatibilityKey() {
        if (accKey.startsWith(AccessoryBase.buildKey("actinic-lights", "light-"))) {
            return AccessoryBase.buildKey("actinic-lights", "light");
        }
        return accKey;
    }

    @Override
    public String getAccessorySn() {
        return accSn;
    }

    @Override
    @XmlElement(name = "accSN")
    public void setAccessorySn(String sn) {
        this.accSn = sn;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Id of the device that has this accessory.
     */
    @Override
    @XmlElement
    public void setDeviceId(int deviceIdP) {
        this.deviceId = deviceIdP;
    }

    @Override
    public long getCreatedMs() {
        return createdMs;
    }

    @XmlElement(name = "createdTimeMs")
    public void setCreatedMs(long created) {
        this.createdMs = created;
    }


    private String getCreatedStr() {
        return Utilities.formatDateTime(createdMs);
    }

    @XmlElement(name = "createdTime")
    private void setCreatedStr(String time) {
    }

    /**
     * Falls back to two points when no accessory or type is known.
     */
    @Override
    public int getMinMeasures() {
        if (acc == null || calibType == null) {
            return 2;
        } else {
            return acc.getMinCalibPoints(calibType);
        }
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @XmlElement
    public void setUserId(int userIdP) {
        this.userId = userIdP;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @XmlElement
    public void setUserName(String userNameP) {
        this.userName = userNameP;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    @XmlElement
    public void setNotes(String text) {
        this.notes = text;
    }

    @Override
    public int compareTo(AccessoryCalibration<?> o) {
        return Integer.compare(this.getId(), o.getId());
    }

    public boolean isPartialLoad() {
        return funcType == null;
    }

    /**
     * Synchronized so that concurrent first callers get the same map. Full deserialization fills
     * this same map.
     */
    @Override
    public synchronized PropertyMap context() {
        if (context == null) {
            context = new PropertyMap();
        }
        return context;
    }

    /**
     * funcType.name() requires the function type to be set, so a calibration whose funcType is
     * still null cannot be serialized.
     */
    private void serializeIntShort(ParMap.Builder bld) {
        bld.put("id", id);
        bld.put("type", calibType);
        bld.put("accKey", accKey);
        bld.put("name", calibName);
        bld.put("userId", userId);
        bld.put("userName", userName);
        bld.put("accSn", accSn);
        bld.put("created", createdMs);
        bld.put("devId", deviceId);
        bld.put("func", funcType.name());
    }

    public ParBase serializeShort() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeIntShort(bld);
        return bld.getMap();
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeIntShort(bld);
        // The "full" marker tells deserialize to read notes, context, points, correlation and
        // constants as well.
        bld.put("full", true);
        bld.put("notes", notes);
        bld.put("context", context);
        bld.put("points", points);
        bld.put("corr", correlation);
        if (funcConsts != null) {
            bld.put("consts", new ParSequence(funcConsts));
        }
        return bld.getMap();
    }

    @Override
    public void deserialize(ParBase o) {
        id = o.get("id").getInt();
        calibType = o.get("type").getString();
        accKey = o.get("accKey").getString();
        // An absent name leaves calibName null, so getName falls back to the generated name.
        final ParBase oName = o.get("name");
        if (oName != null) {
            calibName = oName.getString();
        } else {
            calibName = null;
        }
        userId = o.get("userId").getInt();
        userName = o.get("userName").getString();
        accSn = o.get("accSn").getString();
        createdMs = o.get("created").getLong();
        deviceId = o.get("devId").getInt();
        funcType = ECalibFunction.valueOf(o.get("func").getString());

        if (o.get("full") != null) {
            notes = o.get("notes").getString();
            final ParBase contextObj = o.get("context");
            context().deserialize(contextObj);
            final ParBase pointsObj = o.get("points");
            // The points are cleared before reloading, so entries from an earlier load are not
            // kept.
            points.clear();
            if (!pointsObj.isNull()) {
                for (ParBase mObj : pointsObj.getArray()) {
                    CalibPoint m = new CalibPoint();
                    m.deserialize(mObj);
                    points.add(m);
                }
            }
            correlation = o.get("corr").getDouble();
            final ParBase constObj = o.get("consts");
            // A missing or null constant list gives an empty array, so getFuncConst then returns 0
            // for every index.
            final int constLen = constObj == null || constObj.isNull() ? 0 : constObj.getArray().length;
            funcConsts = new double[constLen];
            if (constLen > 0) {
                for (int i = 0; i < funcConsts.length; i++) {
                    funcConsts[i] = constObj.getItem(i).getDouble();
                }
            }
        }
    }

    @Override
    public double getFuncConst(int idx) {
        // An index outside the array gives 0 instead of throwing.
        if (idx < 0 || idx >= funcConsts.length) {
            return 0;
        } else {
            return funcConsts[idx];
        }
    }

    public void setFuncConst(int idx, double val) {
        // Writes to an index outside the array are ignored.
        if (idx < 0 || idx >= funcConsts.length) {
        } else {
            funcConsts[idx] = val;
        }
    }

    @Override
    public void addPoint(double raw, double std) {
        points.add(new CalibPoint(raw, std));
    }

    @Override
    public void clearPoints() {
        points.clear();
    }

    @Override
    public List<CalibPoint> getPoints() {
        return points;
    }

    @Override
    public double[] computeConstants() {
        // With function NONE or no points, the stored constants and correlation are left as they
        // are and returned unchanged.
        if (funcType == ECalibFunction.NONE || points == null || points.isEmpty()) {
        } else {
            // These are reset first, so any type not handled below ends with null constants and a
            // correlation of 0.
            funcConsts = null;
            correlation = 0;
            double[] c = null;

            RegressionDataProvider provider = new RegressionCalibPointsProvider(points);
            c = Regression.computeRegression(funcType.getTrendFunction(), provider);

            switch (funcType) {
                case LIN:
                case POLY2:
                case POLY3:
                case EXP:
                case POW:
                    // The regression returns the constants followed by the correlation. For an
                    // array of n items, the first n-1 become funcConsts.
                    correlation = c[c.length - 1];
                    funcConsts = new double[c.length - 1];
                    System.arraycopy(c, 0, funcConsts, 0, funcConsts.length);
                    break;
                // Builds three constants from the first two regression terms and the fixed 0.209.
                // With c0 = 0.01 and c1 = 0.1 this gives [0.209, 1.99, -0.1].
                case LIN_O2:
                    correlation = c[c.length - 1];
                    funcConsts = new double[3];
                    double o2InAir = 0.209;
                    funcConsts[0] = o2InAir;
                    funcConsts[1] = (o2InAir - c[0]) / c[1];
                    funcConsts[2] = -c[0] / c[1];
                    break;
                // Each point becomes (x, concentration / (y - r0)). The context supplies the
                // concentration and r0, which default to 20.9 and 0. For example, y = 10.45 gives
                // 2. A second-order fit follows, and its second and third terms are divided by the
                // first. The correlation stays 0 for this type.
                case TEMP_O2:
                    double[][] slopes = new double[points.size()][2];
                    int i = 0;
                    double concentration = context().getDouble("o2-concentration", 20.9d);
                    double r0 = context().getDouble("r0", 0d);
                    for (CalibPoint point : points) {
                        slopes[i][0] = point.x;
                        slopes[i][1] = concentration / (point.y - r0);
                        i++;
                    }
                    RegressionDataProvider slopesProvider = new RegressionArrayProvider(slopes);
                    c = Regression.computeRegression(ETrendFunction.POLY2, slopesProvider);
                    funcConsts = new double[2];
                    funcConsts[0] = c[1] / c[0];
                    funcConsts[1] = c[2] / c[0];
                    break;
                default:
                    break;
            }
        }
        return funcConsts;
    }

    @Override
    public double calibrateRawValue(double raw) {
        // NaN is returned before any Calibrator is built.
        if (Double.isNaN(raw)) {
            return Double.NaN;
        } else {
            final Calibrator calibrator = new Calibrator(funcType, funcConsts);
            return calibrator.calibrate(raw);
        }
    }

    /**
     * Type and function must both match first. The same accessory key and device give a full
     * match. Otherwise a shared compatibility key, such as two actinic lights on different
     * devices, gives a weak match, and anything else gives none.
     */
    @Override
    public ECalibCompatibility compatibleWith(IAccessoryCalibration<?> selectedCalib) {
        if (   selectedCalib == null
            || !getType().equals(selectedCalib.getType())
                || getFuncType() != selectedCalib.getFuncType()
            ) {
            return ECalibCompatibility.COMPAT_NONE;
        }
        if (   getAccessoryKey().equals(selectedCalib.getAccessoryKey())
                && getDeviceId() == selectedCalib.getDeviceId()) {
            return ECalibCompatibility.COMPAT_FULL;
        } else if (getCompatibilityKey().equals(selectedCalib.getCompatibilityKey())) {
            return ECalibCompatibility.COMPAT_WEAK;
        }
        return ECalibCompatibility.COMPAT_NONE;
    }

}
