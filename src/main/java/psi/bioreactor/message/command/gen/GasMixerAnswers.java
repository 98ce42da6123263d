/*
 * Names the 16-bit codes that mark what the I2C Gas Mixer returns. Return and error statuses lie
 * in the 300s, value types from 100 to 140, message errors at 200, 201 and 500, ready and busy
 * states at 10000 and 10001, and notifications from 11000. Every name here has the same value in
 * GasMixerPAnswers, so changing one class without the other makes the two mixers decode answers
 * differently.
 */
package psi.bioreactor.message.command.gen;

/**
 * Contains IDs of answers and indicators for I2C Gas Mixer module.
 */ 

public final class GasMixerAnswers {

	// Common values

	// return values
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

	// value/return type
	public static final short OK = 100;
	/**
	 * These codes name the value type of an answer, from STRING at 101 to FLOAT at 116. ERROR and
	 * LOST_RESPONSE follow in the same band at 130 and 140.
	 */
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

	// message errors
	public static final short NO_SUCH_COMMAND = 200;
	public static final short MALFORMED_STRUCT = 201;
	public static final short I2C_COMUNICATION_ERROR = 500;

	// state/status
	public static final short BUSY = 10000;
	public static final short READY = 10001;

	// specific values

	public static final short UNSUPPORTED_SERIAL_SPEED = 301;


	// notifications

	public static final short TEMP_CHANGE = 11000;
	public static final short LIGHT_CHANGE = 11001;




	public static final short PROTOCOL_CHANGE = 11003;
	public static final short ERROR_REGISTER = 11004;

	public static final short OD_CALIBRATION_CHANGE = 11006;

	public static final short OK_WARNING = 700;
	public static final short ABS_MODE_SELECTED = 701;
	/**
	 * Each data answer here equals its read command code plus 1000. VALVE_FLOWS 2010 is
	 * GET_VALVE_FLOW 1010 plus 1000, VALVE_INFO 2020 is GET_VALVE_INFO 1020 plus 1000, and
	 * TOTAL_FLOW 2040 is GET_TOTAL_FLOW 1040 plus 1000.
	 */
	public static final short VALVE_FLOWS = 2010;

	public static final short VALVE_INFO = 2020;


	public static final short TOTAL_FLOW = 2040;

	public static final short FLOW_CHANGE = 11400;
	public static final short VALVE_INIT_CHANGE = 11401;
	public static final short GAS_TYPE_CHANGE = 11402;
	public static final short MODE_CHANGE = 11403;

}
