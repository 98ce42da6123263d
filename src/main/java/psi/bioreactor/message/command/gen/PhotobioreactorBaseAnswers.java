package psi.bioreactor.message.command.gen;

/**
 * Answer codes are round decimal numbers written in hex: OK and the value types at 100 to 116,
 * ERROR to MALFORMED_STRUCT at 130 to 201, device errors at 300 to 310 and 500, BUSY and READY at
 * 10000 and 10001, and automatic change messages from 11000. Replies to GET_TR_SETTINGS,
 * TR_GET_FW_INFO and GET_PUMP_INFO are the command code plus 1000; for example, 0x0439 (1081)
 * gives TR_SETTINGS 0x0821 (2081).
 */
public final class PhotobioreactorBaseAnswers {

    public static final short EEPROM_ERROR = 0x012C;

    public static final short NO_SUCH_COMPONENT = 0x012E;

    public static final short OVERFLOW = 0x012F;

    public static final short NO_SENSOR = 0x0130;

    public static final short NOT_CALIBRATED = 0x0131;

    public static final short CALCULATION_ERROR = 0x0132;

    //More info in data
    public static final short OUT_OF_RANGE = 0x0133;

    //Indicates that last calibration holds minimum amount of calibration points (converges)
    public static final short REGRESSION_WARNING = 0x0134;

    public static final short FRAM_ERROR = 0x0136;

    /**
     * 0x0190 is 400 decimal, between the 300-range errors and I2C_COMUNICATION_ERROR at 500.
     */
    public static final short CALIBRATION_RESPONSE = 0x0190;

    public static final short OK = 0x0064;

    public static final short STRING = 0x0065;

    public static final short BOOL = 0x0066;

    public static final short UINT8 = 0x006E;

    public static final short UINT16 = 0x006F;

    public static final short UINT32 = 0x0070;

    public static final short INT8 = 0x0071;

    public static final short INT16 = 0x0072;

    public static final short INT32 = 0x0073;

    public static final short FLOAT = 0x0074;

    public static final short ERROR = 0x0082;

    public static final short LOST_RESPONSE = 0x008C;

    public static final short NO_SUCH_COMMAND = 0x00C8;

    public static final short MALFORMED_STRUCT = 0x00C9;

    public static final short I2C_COMUNICATION_ERROR = 0x01F4;

    public static final short BUSY = 0x2710;

    public static final short READY = 0x2711;

    //New serial speed index is unsupported, check for available
    public static final short UNSUPPORTED_SERIAL_SPEED = 0x012D;

    //Thermostat settings (sensor type, temperature, output state, alarms, PID)
    public static final short TR_SETTINGS = 0x0821;

    public static final short TR_FW_INFO = 0x0891;

    //Responds with current pump settings
    public static final short PUMP_INFO = 0x08AD;

    //Automatic changes of the main temeprature
    public static final short TEMP_CHANGE = 0x2AF8;

    //Automatic change of some values
    public static final short LIGHT_CHANGE = 0x2AF9;

    //Automatic change of communication protocol
    public static final short PROTOCOL_CHANGE = 0x2AFB;

    //Messages with error register
    public static final short ERROR_REGISTER = 0x2AFC;

    //Automatically generated response on every change of OD calibration id
    public static final short OD_CALIBRATION_CHANGE = 0x2AFE;

}
