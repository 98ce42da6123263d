/*
 * Holds the Extractor command codes as short constants: the BaseCommands and CommonSystemCommands
 * codes, followed by four get/set pairs for pressure, wait time, state and pump PWM.
 */
package psi.bioreactor.message.command.gen;

public final class ExtractorCommands {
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
     * Each getter sits on a multiple of ten with its setter one above, e.g. GET_PUMP_PWM 1030 and
     * SET_PUMP_PWM 1031. The code 1000 also names ERASE_PROGRAM_MEMORY in BootloaderCommands and
     * GET_FLM_SATURATION in AOMCommands, so a code means nothing without its class.
     */
    public static final short GET_TARGET_PRESSURE = 1000;
    public static final short SET_TARGET_PRESSURE = 1001;
    public static final short GET_WAIT_TIME = 1010;
    public static final short SET_WAIT_TIME = 1011;
    public static final short GET_STATE = 1020;
    public static final short SET_STATE = 1021;
    public static final short GET_PUMP_PWM = 1030;
    public static final short SET_PUMP_PWM = 1031;
}
