/*
 * Command codes for the PMaster device, as short constants. The codes 0 to 60 are the same set and
 * values as in PeristalticPumpCommands and MultiCultivatorODCommands, so handling of these shared
 * codes can treat the three devices alike.
 */
package psi.bioreactor.message.command.gen;

public final class PMasterCommands {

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
	 * The device-specific codes 1000–1004 mean the GET_ readings here but different commands
	 * elsewhere. For example, 1000 is GET_TR_SETTINGS in MultiCultivatorODCommands and GET_INFO in
	 * PeristalticPumpCommands, so a code can only be interpreted together with its device.
	 */
	public static final short GET_O2 = 1000; 
	public static final short GET_CO2 = 1001; 
	public static final short GET_PH = 1002; 
	public static final short GET_TEMP = 1003; 
	public static final short GET_O2_OW = 1004; 
	
}
