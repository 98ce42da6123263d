/*
 * Holds short constants for answer codes. The first block runs from 100 to 10001 plus 301, and the
 * second from 2000 to 2060. No two fields share a value, so a code read back matches at most one
 * name here. Each field is a compile-time constant that javac copies into the classes reading it,
 * so a changed value reaches them only after they are recompiled.
 */
package psi.bioreactor.message.command.gen;

public final class FluorPenAnswers {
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
    public static final short BUSY = (short) 10000;
    public static final short READY = (short) 10001;
    /**
     * Although UNSUPPORTED_SERIAL_SPEED is listed after READY, its value of 301 lies between
     * EEPROM_ERROR and NO_SUCH_COMPONENT. A new code must therefore be checked against the whole
     * list, not just its neighbours.
     */
    public static final short UNSUPPORTED_SERIAL_SPEED = (short) 301;

    //specific Fluorpen answers
    public static final short FLM_SATURATION = (short) 2000;
    public static final short FLM_MEASURING = (short) 2010;
    public static final short FT = (short) 2020;
    public static final short QY = (short) 2030;
    /**
     * Each value in this block is 1000 above the FluorPenCommands field with the same name stem,
     * such as MEASURE_OD 1041 and OD 2041.
     */
    public static final short OD = (short) 2041;
    public static final short OD_CAL_CONSTS = (short) 2042;
    public static final short DETECTOR_VALUE = (short) 2050;
    public static final short OPT_DET_CONSTS = (short) 2060;
}
