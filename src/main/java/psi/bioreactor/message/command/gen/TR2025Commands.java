/*
 * Twenty-five short command codes from 0 to 60, inlined at compile time; TR20BRCommands,
 * TR20SLCommands and ThermoregulatorCommands hold identical names and values, and
 * UserlandCoreCommands holds the first twelve.
 */
package psi.bioreactor.message.command.gen;

public final class TR2025Commands {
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
	/**
	 * Declaration order is not numeric: the low codes 0, 1, 4, 8 and 9 follow the block that ends
	 * at 60, and 24 to 29 close the list.
	 */
	public final static short WHO = 0;
	public final static short PING = 1;
	public final static short GET_DEVICE_ID = 8;
	public final static short SET_DEVICE_ID = 9;
	public final static short GET_FW_VERSION = 4;
	public final static short GET_SERIAL_NR = 17;
	public final static short SET_SERIAL_SPEED = 20;
	public final static short GET_PROGRAM_SHA = 24;
	public final static short GET_CFILES_SHA = 25;
	public final static short GET_COMMIT_BIT = 26;
	public final static short GET_FW_ID = 27;
	public final static short GET_BUILD_NR = 28;
	public final static short GET_HW_CONFIG = 29;
	
}
