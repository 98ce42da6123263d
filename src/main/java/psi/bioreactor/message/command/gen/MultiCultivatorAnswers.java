/*
 * Names the answer and indicator codes for the Multi Cultivator module, as 16-bit short constants.
 * The common return, type, error, state and notification codes match the other answer classes. The
 * module-specific codes cover TR settings, lights and protocols. LIGHT_SETTINGS and
 * LIGHT_CALIBRATION also appear, with equal values, in MultiCultivatorLightsAnswers.
 */
package psi.bioreactor.message.command.gen;

/**
 * Contains IDs of answers and indicators for Multi Cultivator module.
 */ 

public final class MultiCultivatorAnswers {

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



	/**
	 * Each data answer equals its read command code plus 1000. TR_SETTINGS 2000 matches
	 * GET_TR_SETTINGS 1000, LIGHT_SETTINGS 2021 matches GET_LIGHT_SETTINGS 1021 and
	 * LIGHT_CALIBRATION 2032 matches GET_LIGHT_CALIBRATION 1032. The values 2061, 2063 and 2067
	 * match the protocol reads 1061, 1063 and 1067.
	 */
	public static final short TR_SETTINGS = 2000;


	public static final short LIGHT_SETTINGS = 2021;

	/**
	 * PROTOCOL_RUNNING is 311, which places it in the 300s band of return values rather than among
	 * the 2000s data answers. A range test over the 300s therefore meets it along with the error
	 * codes.
	 */
	public static final short PROTOCOL_RUNNING = 311;
	public static final short PROTOCOL_FUNCTION = 2061;

	public static final short PROTOCOL_TIMING = 2063;

	public static final short PROTOCOL_STATE = 2067;
	public static final short LIGHT_CALIBRATION = 2032;

}
