package psi.bioreactor.core.scripting.accessories;

import java.awt.Color;

import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/**
 * Compare based on sort order
 */
public interface IAccessory extends IIdentificable, IMinMax, Comparable<IAccessory> {

    /**
     * Graph style bitmask. The low twelve bits, selected by _GRAPH_MASK, hold the drawing style,
     * and the bits above them are independent flags.
     */
    int GRAPH_NONE = 0x00;
    int GRAPH_LINES = 0x01;
    int GRAPH_CROSSES = 0x02;
    int GRAPH_BARS = 0x04;
    int GRAPH_DASHES = 0x08;
    /**
     * Masking strips the flags. For example, GRAPH_LINES | GRAPH_DEFAULT_VISIBLE is 0x1001, and
     * ANDed with 0x0FFF it gives 0x0001, which is plain lines.
     */
    int _GRAPH_MASK = 0x0FFF;
    /**
     * Flags lie above _GRAPH_MASK so they never collide with style bits. A style can combine
     * several of them with OR.
     */
    int GRAPH_DEFAULT_VISIBLE = 0x1000;
    /**
     * Legend and export flags sit in still higher bits, 0x10000 and 0x20000, so masking drops them
     * together with GRAPH_DEFAULT_VISIBLE.
     */
    int GRAPH_LEGEND_NONE = 0x10000;
    int GRAPH_EXPORT_NONE = 0x20000;

    /**
     * @return unique identifier within its experiment
     */
    @Override
    String getKey();

    /**
     * To change this accessory name, call setName on obtained object.
     *
     * @return readable name
     */
    @Override
    String getName();

    /**
     * Do NOT use for updating value in parent class - synchronization!
     * Call getValue in the extended class implementation instead!
     *
     * @return Current value in displayed units, may be NaN or inf
     */
    double getValue();

    /**
     * @return Current accessory unit, may be null
     */
    String getUnit();

    /**
     * Gets the current error message.<br>
     * The error message is an indicator that some error occurred.<br>
     * Used mostly to indicate that a message was received from device
     * indicating an error. However it can also indicate that the sensor can
     * convert raw value, but some unknown error occurred.
     *
     * @return message or null if no error or not set model
     */
    String getError();

    /**
     * @return true if the accessory has an error
     */
    boolean hasError();

    /**
     * @return true if there's some warning (eg communication lost)
     */
    boolean hasWarning();

    /**
     * Sets controlling quantity (please query first by default is switched off)
     *
     * @param controlledBy if null key was given, then switch controlled by to
     * false
     * @param force whether to force enabling controlled by property if it isn't
     * controlled at this moment
     * @return true if setting the controlled by succeeded
     */
    boolean setControlledBy(String controlledBy, boolean force);

    /**
     * @return returns key of controlling accessory or null if not controlled
     * (for manual accessories)
     */
    String getControlledBy();

    /**
     * Graph colors
     *
     * @return color to use for graphs
     */
    Color getGraphColor();

    /**
     * @return Graph style bitmask
     */
    int getGraphStyle();

    /**
     * @return sort order
     */
    int getSortOrder();

    /**
     * @return format string
     */
    String getFmtString();

    /**
     * @return Preferred user unit
     */
    String getUserUnit();

    /**
     * @return Raw unit, for instance from device. If no value is set
     * (accessories like artificial feed), returns NULL.
     */
    String getRawUnit();

    /**
     * This method is called when a device connects.
     * You may override this method to update sensor information.
     */
    void deviceConnected();

    /**
     * This method is called when a device disconnects.
     * You may override this method to wipe sensor description
     * if devices were connected with different sensors.
     */
    void deviceDisconnected();

    /**
     * Gets array of phase types this accessory supports
     *
     * @return array of supported phases or null if supports all
     */
    AbstractPhase<?>[] supportedPhaseTypes();

    /**
     * True for all accessories capable to measure
     *
     * @return true if the accessory is capable of any digital measure at all
     */
    boolean isSensor();

    /**
     * Returns true only for simple sensors without any controller. Thus e.g.
     * AutoPh is not simple sensor, while pH is simple sensor. Reactors and
     * pump are neither.
     *
     * @return true if the sensor is simple sensor, without any controller. false
     * otherwise.
     */
    boolean isSimpleSensor();

    /**
     * @return true if the accessory is capable of regulating
     */
    boolean isRegulator();

    /**
     * @return type of this accessory, most often REGULATOR or SENSOR
     * @see EAccessoryType
     */
    EAccessoryType getType();

    /**
     * Calculation of real value from raw value can be usually done.
     * However if accessory is MUTABLE (like bubble sensor), then sometimes we
     * want to supply the device raw values without any processing (for
     * prediction or calibration purposes). Basically returns false for sensors
     * NOT NEEDING any calibration, since the raw value <--> value conversion is
     * identical.
     *
     * @return true if the sensor is capable of raw measuring. Always returns
     * false if the sensor can supply only measured value, not raw data stream.
     */
    boolean isRawMeasure();

    /**
     * Sets whether the device should measure only raw data. <p> For sensors that
     * can't switch between raw and regular measure, calling this method does
     * nothing and returns false.
     *
     * @param raw whether to measure raw or not
     *
     * @return true if actually setting the measure was performed. false
     * otherwise.
     */
    boolean setRawMeasure(boolean raw);

    /**
     * Returns calibration function associated with specified calibration
     *
     * @param calibName calibration name
     *
     * @return calibration function type or {@code ECalibFunction.NONE} if such
     * calibration doesn't exist.
     */
    ECalibFunction getCalibFunction(String calibName);

    /**
     * Returns calibration minimum measure count associated with specified
     * calibration
     *
     * @param calibName variable name of calibration
     *
     * @return minimum measure count if such calibration exists or 0 when
     * calibration doesn't exists or is not specified.
     */
    int getMinCalibPoints(String calibName);
}
