/*
 * Names the command codes for the Multi Cultivator module, as 16-bit short constants. Besides the
 * common block shared with the other device classes, it holds codes from 1000 upward for time, TR
 * settings, temperature offset, protocols, lights, water level and the air pump. The light codes
 * from 1021 to 1034 use exactly the names and values of MultiCultivatorLightsCommands, so the two
 * classes must change together.
 */
package psi.bioreactor.message.command.gen;

/**
 * Contains IDs of commands for Multi Cultivator module.
 */ 

public final class MultiCultivatorCommands {

	// Common values
	public static final short RUN_BOOTLOADER = 3;
	public static final short GET_DEVICE_NAME = 11;
	public static final short SET_DEVICE_NAME = 12;
	public static final short GET_CONFIG_STRING = 13;
	public static final short GET_UPTIME = 14;
	public static final short GET_RESET_CNT = 15;
	public static final short MASTER_PING = 19;
	public static final short SAVE_EEDATA = 22;
	public static final short LOAD_DEFAULT_CALIBRATIONS = 23;
	public static final short RESET_NOW = 50;
	public static final short GET_I2C_RESET_CNT = 51;
	public static final short GET_CHIP_TEMPERATURE = 60;

	// SPECIFIC commands
	public static final short GET_TIME = 1080;
	public static final short SET_TIME = 1081;
	public static final short GET_TR_SETTINGS = 1000;
	public static final short SET_TR_STATE = 1001;
	public static final short SET_TR_TEMP = 1002;
	public static final short GET_TR_TEMP = 1003;
	public static final short GET_TEMP_OFFSET = 1100;
	public static final short SET_TEMP_OFFSET = 1101;

	/**
	 * The protocol codes fill 1060 to 1068. Unlike the getter-then-setter pairs elsewhere,
	 * SET_PROTOCOL_STATE comes first at 1060 and GET_PROTOCOL_STATE last at 1067, while the other
	 * protocol pairs run get then set. GET_FUNCTION_CONFIG at 1068 has no setter.
	 */
	public static final short SET_PROTOCOL_STATE = 1060;
	public static final short GET_PROTOCOL_FUNCTION = 1061;
	public static final short SET_PROTOCOL_FUNCTION = 1062;
	public static final short GET_PROTOCOL_TIMING = 1063;
	public static final short SET_PROTOCOL_TIMING = 1064;
	public static final short GET_PROTOCOL_START = 1065;
	public static final short SET_PROTOCOL_START = 1066;
	public static final short GET_PROTOCOL_STATE = 1067;

	public static final short GET_FUNCTION_CONFIG = 1068;

	public static final short WHO = 0;
	public static final short PING = 1;
	public static final short GET_DEVICE_ID = 8;
	public static final short SET_DEVICE_ID = 9;
	public static final short GET_FW_VERSION = 4;
	public static final short GET_SERIAL_NR = 17;
	public static final short SET_SERIAL_SPEED = 20;
	public static final short GET_PROGRAM_SHA = 24;
	public static final short GET_CFILES_SHA = 25;
	public static final short GET_COMMIT_BIT = 26;
	public static final short GET_FW_ID = 27;
	public static final short GET_BUILD_NR = 28;
	public static final short GET_HW_CONFIG = 29;




	public static final short GET_LIGHT_SETTINGS = 1021;
	public static final short SET_LIGHT_STATE = 1022;
	public static final short SET_LIGHT_PERCENTAGE = 1023;
	public static final short SET_LIGHT_INTENSITY = 1024;
	public static final short SET_LIGHT_DAC = 1025;

	public static final short GET_LIGHT_CALIBRATION = 1032;
	public static final short SET_LIGHT_CALIBRATION_MAX = 1033;
	public static final short SET_LIGHT_CALIBRATION = 1034;

	/**
	 * Here 1110 is GET_WATER_LEVEL, but in GasAnalyserNCommands it is GET_TEMP_PWM. Likewise 1120
	 * and 1121 are the air pump pair here but the Z stirrer pair there. Codes from 1000 up only
	 * have a meaning per device.
	 */
	public static final short GET_WATER_LEVEL = 1110;

	public static final short GET_AIRPUMP_STATE = 1120;
    public static final short SET_AIRPUMP_STATE = 1121;
}
