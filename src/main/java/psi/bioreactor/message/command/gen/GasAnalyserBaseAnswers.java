/*
 * Holds short answer codes whose names and values match GasAnalyserAnswers field for field. They
 * are declared as separate constants, so an edit to one class does not reach the other. The values
 * are compile-time constants, so code that reads them keeps the old number until it is recompiled.
 */
package psi.bioreactor.message.command.gen;

public final class GasAnalyserBaseAnswers {
    //Base GasAnalyser answers <copy>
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
    /**
     * OK at 100 is the lowest code. The values 110 to 116 form an unbroken run, followed by single
     * codes at 130 and 140, and no value lies between 116 and 130.
     */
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
    public static final short READY = (short) 10001;   // </copy>
    public static final short UNSUPPORTED_SERIAL_SPEED = (short) 301;

    //specific BaseGasAnalyser answers
    public static final short TEMP_CHANGE = (short) 11000;
    public static final short LIGHT_CHANGE = (short) 11001;
    public static final short PROTOCOL_CHANGE = (short) 11003;
    public static final short ERROR_REGISTER = (short) 11004;
    public static final short OD_CALIBRATION_CHANGE = (short) 11006;
    public static final short CRITICAL_PRESSURE_EVENT = (short) 11300;
}
