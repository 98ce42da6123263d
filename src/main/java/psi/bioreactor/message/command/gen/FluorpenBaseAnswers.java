/*
 * Holds short answer codes with the same names and values as the first 32 fields of
 * FluorPenAnswers, ending at QY 2030. They are separate constants, so editing one class leaves the
 * other unchanged, and each is inlined into its callers at compile time.
 */
package psi.bioreactor.message.command.gen;

public final class FluorpenBaseAnswers {
    //Base FluorpenBase answers
    public static final short EEPROM_ERROR = (short) 300;
    public static final short NO_SUCH_COMPONENT = (short) 302;
    public static final short OVERFLOW = (short) 303;
    public static final short NO_SENSOR = (short) 304;
    public static final short NOT_CALIBRATED = (short) 305;
    public static final short CALCULATION_ERROR = (short) 306;
    public static final short OUT_OF_RANGE = (short) 307;
    public static final short REGRESSION_WARNING = (short) 308;
    public static final short FRAM_ERROR = (short) 310;
    public static final short CALIBRATION_RESPONSE = (short) 400;
    public static final short OK = (short) 100;
    public static final short STRING = (short) 101;
    public static final short BOOL = (short) 102;
    public static final short UINT8 = (short) 110;
    public static final short UINT16 = (short) 111;
    public static final short UINT32 = (short) 112;
    public static final short INT8 = (short) 113;
    public static final short INT16 = (short) 114;
    public static final short INT32 = (short) 115;
    public static final short FLOAT = (short) 116;
    public static final short ERROR = (short) 130;
    public static final short LOST_RESPONSE = (short) 140;
    public static final short NO_SUCH_COMMAND = (short) 200;
    public static final short MALFORMED_STRUCT = (short) 201;
    public static final short I2C_COMUNICATION_ERROR = (short) 500;
    /**
     * BUSY and READY, at 10000 and 10001, are the largest codes here and still below the short
     * limit of 32767, so the cast keeps them as written. A code of 40000 would instead become
     * -25536.
     */
    public static final short BUSY = (short) 10000;
    public static final short READY = (short) 10001;
    public static final short UNSUPPORTED_SERIAL_SPEED = (short) 301;

    //specific Fluorpen answers
    public static final short FLM_SATURATION = (short) 2000;
    public static final short FLM_MEASURING = (short) 2010;
    public static final short FT = (short) 2020;
    public static final short QY = (short) 2030;
}
