/*
 * Answer codes a peristaltic pump reply can carry: value-type answers 100–140, errors in the 200,
 * 300 and 500 ranges, BUSY/READY, the 11000-range change codes, and PUMP_INFO. Every entry except
 * PUMP_INFO repeats PMasterAnswers value for value.
 */
package psi.bioreactor.message.command.gen;

public final class PeristalticPumpAnswers {
    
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
	 * The value 301 falls inside the 300–310 error block, between EEPROM_ERROR 300 and
	 * NO_SUCH_COMPONENT 302, so that block has no free number at 301.
	 */
	public static final short UNSUPPORTED_SERIAL_SPEED = 301;

	public static final short TEMP_CHANGE = 11000;
	public static final short LIGHT_CHANGE = 11001;
	public static final short PROTOCOL_CHANGE = 11003;
	public static final short ERROR_REGISTER = 11004; 
	public static final short OD_CALIBRATION_CHANGE = 11006;
	
	/**
	 * PUMP_INFO 2000 is GET_INFO 1000 plus 1000. The same value 2000 means TR_SETTINGS in
	 * MultiCultivatorODAnswers, while Photobioreactor041Answers uses 2221 for PUMP_INFO, so a
	 * reply code can only be read correctly when its device is known.
	 */
	public static final short PUMP_INFO = 2000;

	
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
