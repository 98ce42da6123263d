/*
 * Names the command codes for the Light Pen module, as 16-bit short constants. The common block is
 * shared with the other device command classes, followed by three pen-specific codes.
 */
package psi.bioreactor.message.command.gen;

/**
 * Contains IDs of commands for Light Pen module.
 */ 

public final class LightPenCommands {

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
	public static final short GET_CALIB_CONST = 1070;
	public static final short SET_CALIB_CONST = 1071;
	public static final short GET_INTENSITY = 1080;
}
