/*
 * Holds the AOM answer codes as short constants, with no behavior; most values repeat the base and
 * common answer classes of this package with identical numbers.
 */
package psi.bioreactor.message.command.gen;

public final class AOMAnswers {
    /**
     * The 300 and 400 codes match BaseAnswers value for value.
     */
    public static final short EEPROM_ERROR = 300;
    public static final short NO_SUCH_COMPONENT = 302;
    public static final short OVERFLOW = 303;
    public static final short NO_SENSOR = 304;
    public static final short NOT_CALIBRATED = 305;
    public static final short CALCULATION_ERROR = 306;
    public static final short OUT_OF_RANGE = 307;
    public static final short REGRESSION_WARNING = 308;
    public static final short FRAM_ERROR = 310;
    public static final short CALIBRATION_RESPONSE = 400;
    /**
     * From OK to READY the codes equal CommonCoreAnswers.
     */
    public static final short OK = 100;
    public static final short STRING = 101;
    public static final short BOOL = 102;
    public static final short UINT8 = 110;
    public static final short UINT16 = 111;
    public static final short UINT32 = 112;
    public static final short INT8 = 113;
    public static final short INT16 = 114;
    public static final short INT32 = 115;
    public static final short FLOAT = 116;
    public static final short ERROR = 130;
    public static final short LOST_RESPONSE = 140;
    public static final short NO_SUCH_COMMAND = 200;
    public static final short MALFORMED_STRUCT = 201;
    public static final short I2C_COMUNICATION_ERROR = 500;
    public static final short BUSY = 10000;
    public static final short READY = 10001;
    /**
     * Same value as in CommonSystemAnswers.
     */
    public static final short UNSUPPORTED_SERIAL_SPEED = 301;
    /**
     * Each of these lies 1000 above the AOMCommands constant of matching name, e.g.
     * GET_FLM_SATURATION 1000 against FLM_SATURATION 2000, and MEASURE_QY 1030 against QY 2030.
     */
    public static final short FLM_SATURATION = 2000;
    public static final short FLM_MEASURING = 2010;
    public static final short FT = 2020;
    public static final short QY = 2030;
    public static final short MAIN_VALVE_INTERVAL = 2070;
}
