/*
 * Twenty-eight short answer codes, inlined at compile time into the classes that use them;
 * TR20BRAnswers, TR20SLAnswers and ThermoregulatorAnswers repeat the same names and values, and an
 * edit here does not carry over to them.
 */
package psi.bioreactor.message.command.gen;

public final class TR2025Answers {
	/**
	 * Values fall in the bands 100 to 140, 200 to 201, 300 to 310, 400, 500 and 10000 to 10001,
	 * all within the short limit of 32767.
	 */
	public final static short EEPROM_ERROR = 300;
	public final static short NO_SUCH_COMPONENT = 302;
	public final static short OVERFLOW = 303;
	public final static short NO_SENSOR = 304;
	public final static short NOT_CALIBRATED = 305;
	public final static short CALCULATION_ERROR = 306;
	public final static short OUT_OF_RANGE = 307;
	public final static short REGRESSION_WARNING = 308;
	public final static short FRAM_ERROR = 310;
	public final static short CALIBRATION_RESPONSE = 400;
	public final static short OK = 100;
	public final static short STRING = 101;
	public final static short BOOL = 102;
	public final static short UINT8 = 110;
	public final static short UINT16 = 111;
	public final static short UINT32 = 112;
	public final static short INT8 = 113;
	public final static short INT16 = 114;
	public final static short INT32 = 115;
	public final static short FLOAT = 116;
	public final static short ERROR = 130;
	public final static short LOST_RESPONSE = 140;
	public final static short NO_SUCH_COMMAND = 200;
	public final static short MALFORMED_STRUCT = 201;
	public final static short I2C_COMUNICATION_ERROR = 500;
	public final static short BUSY = 10000;
	public final static short READY = 10001;
	/**
	 * 301 is declared last yet sits between 300 and 302.
	 */
	public final static short UNSUPPORTED_SERIAL_SPEED = 301;
	
}
