package psi.bioreactor.core.scripting.calibration;

import java.util.List;

import psi.bioreactor.core.scripting.IId;
import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;

/**
 * T lets getAccessory return the specific accessory type.
 */
public interface IAccessoryCalibration<T extends IAccessory> extends IIdentificable, IId {

    String getType();

    String getCustomName();

    void setCustomName(String customName);

    String plainName();

    /**
     * Its getConstsCount gives how many constants this calibration needs.
     */
    ECalibFunction getFuncType();

    double getCorrelation();

    T getAccessory();

    String getAccessoryKey();

    String getAccessorySn();

    void setAccessorySn(String sn);

    int getDeviceId();

    void setDeviceId(int deviceId);

    long getCreatedMs();

    int getMinMeasures();

    int getUserId();

    String getUserName();

    String getNotes();

    void setNotes(String notes);

    /**
     * Calculates constants used for calibration - same as
     * {@link Calibrator#funcConstsReversed()}, but
     * more readable code when created e.g. simple calibration (not defined by
     * points but rather by constants, eg SIM_AU)
     *
     * @return array of arguments ~ constants around x as user defined
     */
    double[] computeConstants();

    PropertyMap context();

    /**
     * Takes the raw value first, then the standard value, the same order as the CalibPoint
     * constructor.
     */
    void addPoint(double raw, double std);

    void clearPoints();

    double getFuncConst(int index);

    /**
     * Each point's x is the raw value and y the standard value.
     */
    List<CalibPoint> getPoints();

    double calibrateRawValue(double raw);

    /**
     * Used for reverse search of appropriate calibration. Returns if this
     * calibration is compatible with other calibration. See method
     * {@link #getCompatibilityKey()}.
     *
     * @param other calibration to check
     * @return compatibility.
     */
    ECalibCompatibility compatibleWith(IAccessoryCalibration<?> other);

    /**
     * This is to ensure that exact calibration type of specified accessory type
     * is used for live models. For instance, if there is live model with
     * accessory of AccessoryDc type and AccessoryDoD type
     * calibration, the calibration should be used only for reactors with the
     * exact accessory type and that the type of the calibration is the same.
     *
     * @return calibration key that ensures exact calibration type.
     */
    String getCompatibilityKey();

    /**
     * Result of compatibleWith, used for the reverse search of a matching calibration.
     */
    public static enum ECalibCompatibility {

        COMPAT_FULL,
        COMPAT_WEAK,
        COMPAT_NONE;
    }
}
