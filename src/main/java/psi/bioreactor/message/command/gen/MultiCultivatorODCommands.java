/*
 * Command codes for the MultiCultivator OD unit, held as short constants and grouped by function
 * rather than by numeric order. The codes 0 to 60 are the same set, with the same values, as in
 * PMasterCommands and PeristalticPumpCommands. The 1000-range codes belong to this device only.
 */
package psi.bioreactor.message.command.gen;

public final class MultiCultivatorODCommands {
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
	
	
	/**
	 * GET_TIME and SET_TIME have the same values as in MultiCultivatorTimeCommands.
	 */
	public static final short GET_TIME = 1080;
	public static final short SET_TIME = 1081;
	
	// Tr channel commands
	public static final short GET_TR_SETTINGS = 1000;
	public static final short SET_TR_STATE = 1001;
	public static final short SET_TR_TEMP = 1002;
	public static final short GET_TR_TEMP = 1003;
	
	/**
	 * Together with the 1000–1003 channel block, these offset codes match
	 * MultiCultivatorThermoCommands value for value. GET_TR_SETTINGS 1000 plus 1000 gives
	 * TR_SETTINGS 2000 in MultiCultivatorODAnswers.
	 */
	public static final short GET_TEMP_OFFSET = 1100;
	public static final short SET_TEMP_OFFSET = 1101;
	
	/**
	 * Codes 1060–1068 equal MultiCultivatorProtocolCommands. Adding 1000 to GET codes 1061, 1063
	 * and 1067 gives the PROTOCOL_FUNCTION, PROTOCOL_TIMING and PROTOCOL_STATE answers.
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
	
	/**
	 * WHO and PING are the lowest codes, 0 and 1, even though they are declared late; only the
	 * constant's value matters, not where it appears.
	 */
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
	
	/**
	 * Adding 1000 to light GETs 1021 and 1032 gives LIGHT_SETTINGS 2021 and LIGHT_CALIBRATION
	 * 2032; the matching SET codes follow each GET in sequence.
	 */
	public static final short GET_LIGHT_SETTINGS = 1021;
	public static final short SET_LIGHT_STATE = 1022;
	public static final short SET_LIGHT_PERCENTAGE = 1023;
	public static final short SET_LIGHT_INTENSITY = 1024;
	public static final short SET_LIGHT_DAC = 1025;
	
	public static final short GET_LIGHT_CALIBRATION = 1032;
	public static final short SET_LIGHT_CALIBRATION_MAX = 1033;
	public static final short SET_LIGHT_CALIBRATION = 1034;
	
	
    public static final short GET_WATER_LEVEL = 1110;

	public static final short GET_AIRPUMP_STATE = 1120;
	public static final short SET_AIRPUMP_STATE = 1121;
	
    public static final short GET_FRAM_DATA = 1090;
    public static final short GET_FRAM_PTR = 1091;
    /**
     * MEASURE_OD 1092 pairs with the OD answer 2092. CALIBRATE_OD, MEASURE_OD_ALL and OBTAIN_OD
     * have no answer 1000 higher in MultiCultivatorODAnswers.
     */
    public static final short MEASURE_OD = 1092;
    public static final short CALIBRATE_OD = 1093;
    public static final short MEASURE_OD_ALL = 1094;
    public static final short OBTAIN_OD = 1095;
}
