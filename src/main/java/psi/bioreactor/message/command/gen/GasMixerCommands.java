/*
 * Names the command codes sent to the I2C Gas Mixer, as 16-bit short constants. The common block
 * below 1000 repeats the values used by the other device command classes. The specific block from
 * 1000 to 1073 is identical, name for name, to the matching codes in GasMixerPCommands, which adds
 * pressure control codes on top.
 */
package psi.bioreactor.message.command.gen;

/**
 * Contains IDs of commands for I2C Gas Mixer module.
 */ 

public final class GasMixerCommands {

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

	// SPECIFIC commands
	public static final short GET_MODE = 1000;
	public static final short SET_MODE = 1001;
	public static final short GET_VALVE_FLOW = 1010;
	public static final short GET_VALVE_FLOW_PRC = 1011;
	public static final short GET_VALVE_FLOW_S = 1012;
	public static final short SET_VALVE_FLOW = 1013;
	public static final short GET_VALVE_INFO = 1020;
	public static final short SET_VALVE_GAS_TYPE = 1021;
	public static final short SET_VALVE_INIT = 1030;
	public static final short GET_VALVE_INIT = 1031;
	public static final short GET_TOTAL_FLOW = 1040;
	public static final short SET_TOTAL_FLOW = 1041;
	public static final short GET_FLOW_WARN = 1050;
	public static final short SET_FLOW_WARN = 1051;

	
	public static final short GET_CO2_IN_AIR_MODE = 1070;
	public static final short SET_CO2_IN_AIR_MODE = 1071;
	public static final short GET_CO2_IN_AIR_PPM = 1072;
	public static final short SET_CO2_IN_AIR_PPM = 1073;
}
