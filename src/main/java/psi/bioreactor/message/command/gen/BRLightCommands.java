/*
 * Holds the BRLight command codes as short constants: the BaseCommands and CommonSystemCommands
 * codes, followed by light-control codes starting at 1001.
 */
package psi.bioreactor.message.command.gen;

public final class BRLightCommands {
    /**
     * Same names, values and order as BaseCommands.
     */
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
    /**
     * Same as CommonSystemCommands.
     */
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
     * The light block starts at 1001 rather than 1000; GET_LIGHT_CALIBRATION 1005 and
     * SET_LIGHT_CALIBRATION 1006 form the only consecutive get/set pair, and the three SET_LIGHT
     * codes take 1002 to 1004.
     */
    public static final short GET_LIGHT_SETTINGS = 1001;
    public static final short SET_LIGHT_INTENSITY_UE = 1002;
    public static final short SET_LIGHT_INTENSITY_DAC_ABS = 1003;
    public static final short SET_LIGHT_STATE = 1004;
    public static final short GET_LIGHT_CALIBRATION = 1005;
    public static final short SET_LIGHT_CALIBRATION = 1006;
    /**
     * Stands alone at 1010, leaving 1007 to 1009 unused.
     */
    public static final short GET_ERROR_REG = 1010;
}
