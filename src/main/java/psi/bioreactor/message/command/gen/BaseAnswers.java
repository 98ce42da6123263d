/*
 * Holds the answer codes shared by the AOM, BRLight and Extractor answer classes as short
 * constants: error codes in the 300 and 400 range, followed by every CommonCoreAnswers code.
 */
package psi.bioreactor.message.command.gen;

public final class BaseAnswers {
    /**
     * 301 and 309 are skipped; the AOM, BRLight and Extractor answers fill 301 with
     * UNSUPPORTED_SERIAL_SPEED from CommonSystemAnswers.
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
     * From here to READY the names and values equal CommonCoreAnswers.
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
}
