package psi.bioreactor.message.command.gen;

/**
 * Answer codes for the Photobioreactor041 device. Record codes differ from the other devices even
 * for the same name: OD is 2123 here but 2092 for the multi-cultivator OD, and LIGHT_CALIBRATION
 * is 2006 against 2032.
 */
public final class Photobioreactor041Answers {

	// generic answers - for any command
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

	// generic error responses
	public static final short NO_SUCH_COMMAND = 200;
	public static final short MALFORMED_STRUCT = 201;
	public static final short I2C_COMUNICATION_ERROR = 500;
	
	// PerisPump answers:
	public static final short BUSY = 10000;
	public static final short READY = 10001;
	
	public static final short UNSUPPORTED_SERIAL_SPEED = 301;

	// Photobioreactor041 answers:
	public static final short TR_SETTINGS = 2081;                   // Complete record of TR settings
	public static final short TR_FW_INFO = 2193;                    // Complete record of TR fw
	public static final short PUMP_INFO = 2221;                     // Complete record of Pump parameter
	
	/**
	 * Codes 11000 to 11006 repeat those of the other answer classes; the codes from 11200 upward
	 * appear in this class and not in the other answer classes.
	 */
	public static final short TEMP_CHANGE = 11000;
	public static final short LIGHT_CHANGE = 11001;
	public static final short PROTOCOL_CHANGE = 11003;
	public static final short ERROR_REGISTER = 11004; 
	public static final short OD_CALIBRATION_CHANGE = 11006;

    // OD190 answers
	public static final short ACTINIC_LIGHT_SETTINGS = 2001;
	public static final short LIGHT_CALIBRATION = 2006;
	public static final short ACTINIC_PULSE_SETTINGS = 2010;
	public static final short EXT_LIGHT_SETTINGS = 2038;
	public static final short EXT_LIGHT_CHANGE = 11202;
	public static final short ACTINIC_PULSE_STATE_CHANGE = 11203;

	// FLM190 answers
	public static final short FLM_SATURATION = 2020;
	public static final short FLM_MEASURING = 2041;
	public static final short PWM_SETTINGS = 2060;
	public static final short FT = 2110;                            // current fluorescence at ambient light
	public static final short OD = 2123;
	public static final short OD_LED_TYPES = 2128;
	public static final short QY = 2130;
	public static final short O2H2_CALIBRATION = 2143;              // Complete record cO2_b, cO2_m, cH2O2_b, cH2O2_m, cO2_Cm, cTemp_Cm

	public static final short TR_REG_INFO = 2194;                   // Complete record, TR regulation settings
	public static final short TR_OUTPUT = 2196;                     // L+H Part of PID for TR regulation
	public static final short OPT_DET_CONSTS = 2280;                // Dark+Vref  measurement
	public static final short OPT_DET_VALUE = 2300;                 // Signal measurement

	/**
	 * I2C_ERROR (11200) is a separate code from I2C_COMUNICATION_ERROR (500); a test for one never
	 * matches the other.
	 */
	public static final short I2C_ERROR = 11200;
	public static final short H202_POLARITY_CHANGE = 11201;
	public static final short FLM_SATURATION_CHANGE = 11204;
	public static final short FLM_MEASURING_CHANGE = 11205;
	/**
	 * All codes here, up to 11206, fit a Java short (maximum 32767); a new code above that will
	 * not compile without a cast.
	 */
	public static final short PWM_CHANGE = 11206;

	// EEPROM/FRAM and calibration errors:
	// These errors are returned to all commands except commands that
	// provide (direct) access to EEPROM storage, for example GET_FRAM_DATA
	// or GET_EEPROM_DATA.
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
	
}
