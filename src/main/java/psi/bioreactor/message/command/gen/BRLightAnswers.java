/*
 * Holds the BRLight answer codes as short constants: the base, common-core and common-system
 * codes, plus 11000-range codes and light-specific codes of its own.
 */
package psi.bioreactor.message.command.gen;

public final class BRLightAnswers {
    /**
     * Identical in name and value to the first block of AOMAnswers and BaseAnswers.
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
     * The five codes from 11000 recur with the same values in ExtractorAnswers; 11002 and 11005
     * are not assigned here.
     */
    public static final short TEMP_CHANGE = 11000;
    public static final short LIGHT_CHANGE = 11001;
    public static final short PROTOCOL_CHANGE = 11003;
    public static final short ERROR_REGISTER = 11004;
    public static final short OD_CALIBRATION_CHANGE = 11006;
    /**
     * Each is 1000 above the BRLightCommands getter of matching name: GET_LIGHT_SETTINGS 1001
     * gives 2001, and GET_LIGHT_CALIBRATION 1005 gives 2005.
     */
    public static final short LIGHT_SETTINGS = 2001;
    public static final short LIGHT_CALIBRATION = 2005;
}
