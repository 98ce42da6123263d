/*
 * Names the command codes sent to the I2C Gas Mixer Professional, as 16-bit short constants. The
 * common block and the specific codes from 1000 to 1073 match GasMixerCommands name for name and
 * value for value. The pressure control codes from 1060 to 1064 are the only specific codes found
 * here and not in GasMixerCommands. Any change to a shared code must be made in both classes.
 */
package psi.bioreactor.message.command.gen;

/**
 * Contains IDs of commands for I2C Gas Mixer Professional module.
 */ 

public final class GasMixerPCommands {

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
	/**
	 * The valve flow readings GET_VALVE_FLOW, GET_VALVE_FLOW_PRC and GET_VALVE_FLOW_S take 1010 to
	 * 1012. Their single setter is 1013, three above the first getter rather than one.
	 */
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



	/**
	 * The pressure control codes are declared last, yet numerically they sit between the flow
	 * warning pair at 1050 and the CO2 in air group at 1070. START and STOP come first at 1060 and
	 * 1061, then the three reads from 1062 to 1064.
	 */
	public static final short START_PRESSURE_CTRL = 1060;
	public static final short STOP_PRESSURE_CTRL = 1061;
	public static final short GET_PRESSURE_CTRL = 1062;
	public static final short GET_PRESSURE_ERR = 1063;
	public static final short GET_PRESSURE = 1064;
}
