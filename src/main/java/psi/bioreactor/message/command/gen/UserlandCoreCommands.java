/*
 * Twelve short command codes, the same names and values that open TR2025Commands and the other
 * full command lists, running from 3 to 60 without 0, 1, 4, 8, 9, 17, 20 or 24 to 29.
 */
package psi.bioreactor.message.command.gen;

public final class UserlandCoreCommands {
	public final static short RUN_BOOTLOADER = 3;
	public final static short GET_DEVICE_NAME = 11;
	public final static short SET_DEVICE_NAME = 12;
	public final static short GET_CONFIG_STRING = 13;
	public final static short GET_UPTIME = 14;
	public final static short GET_RESET_CNT = 15;
	public final static short MASTER_PING = 19;
	public final static short SAVE_EEDATA = 22;
	public final static short LOAD_DEFAULT_CALIBRATIONS = 23;
	public final static short RESET_NOW = 50;
	public final static short GET_I2C_RESET_CNT = 51;
	public final static short GET_CHIP_TEMPERATURE = 60;
	
}
