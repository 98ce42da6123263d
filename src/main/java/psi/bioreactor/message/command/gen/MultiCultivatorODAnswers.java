package psi.bioreactor.message.command.gen;

/**
 * Answer codes for the multi-cultivator OD device. Several codes repeat
 * MultiCultivatorProtocolAnswers and MultiCultivatorThermoAnswers value for value, so a change
 * here must be made there too.
 */
public final class MultiCultivatorODAnswers {
	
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
	
	/**
	 * 301 sits inside the 300 error range between EEPROM_ERROR and NO_SUCH_COMPONENT, so a new
	 * error code there must skip it.
	 */
	public static final short UNSUPPORTED_SERIAL_SPEED = 301;

	public static final short TEMP_CHANGE = 11000;
	public static final short LIGHT_CHANGE = 11001;
	public static final short PROTOCOL_CHANGE = 11003;
	public static final short ERROR_REGISTER = 11004; 
	public static final short OD_CALIBRATION_CHANGE = 11006;
	
	
	/**
	 * Each record code here is 1000 above its command: GET_LIGHT_SETTINGS 1021 and 2021,
	 * MEASURE_OD 1092 and OD 2092.
	 */
	public static final short LIGHT_SETTINGS = 2021;
	public static final short LIGHT_CALIBRATION = 2032;
	
	public static final short OD = 2092;
	
	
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
	
	// Error triggered if some of device function is running
	// and protocol change is triggered. 
	public static final short PROTOCOL_RUNNING = 311;
	
	public static final short PROTOCOL_FUNCTION = 2061;
	public static final short PROTOCOL_TIMING = 2063;
	public static final short PROTOCOL_STATE = 2067;
	
	public static final short TR_SETTINGS = 2000;
	
	public static final short CALIBRATION_RESPONSE = 400;
}
