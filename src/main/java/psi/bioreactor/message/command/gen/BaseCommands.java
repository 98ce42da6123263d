/*
 * Holds the command codes common to the device command classes as short constants, with the
 * device-level ones first and the CommonCoreCommands codes last.
 */
package psi.bioreactor.message.command.gen;

public final class BaseCommands {
    /**
     * AOM, BRLight and Extractor commands open with these same twelve codes in this order.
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
}
