/*
 * Command codes for the peristaltic pump, as short constants. The codes 0 to 60 equal those in
 * PMasterCommands and MultiCultivatorODCommands. The pump-only codes start at 1000, with one read
 * code followed by five setting codes.
 */
package psi.bioreactor.message.command.gen;

public final class PeristalticPumpCommands {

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
	
		
	/**
	 * GET_INFO 1000 pairs with PUMP_INFO 2000 in PeristalticPumpAnswers; the same value 1000 is
	 * GET_O2 in PMasterCommands.
	 */
	public static final short GET_INFO = 1000;
	
	/**
	 * The setting codes run without gaps from 1001 to 1005, and this class declares no separate
	 * GET code for any of them.
	 */
	public static final short SET_FLOW = 1001;
	public static final short SET_SPEED = 1002;
	public static final short SET_MAX_FLOW = 1003;
	public static final short SET_DIRECTION = 1004;
	public static final short SET_STATE = 1005;
	
	
}
