/*
 * Holds short command codes with the same names and values as the fields of FluorPenCommands up to
 * MEASURE_QY at 1030. They are declared as separate constants, so a change in one class does not
 * carry over to the other. The values are compile-time constants copied into callers when those
 * are compiled.
 */
package psi.bioreactor.message.command.gen;

public final class FluorpenBaseCommands {
    //BaseFluorpen commands
    public static final short RUN_BOOTLOADER = (short) 3;
    public static final short GET_DEVICE_NAME = (short) 11;
    public static final short SET_DEVICE_NAME = (short) 12;
    public static final short GET_CONFIG_STRING = (short) 13;
    public static final short GET_UPTIME = (short) 14;
    public static final short GET_RESET_CNT = (short) 15;
    public static final short MASTER_PING = (short) 19;
    public static final short SAVE_EEDATA = (short) 22;
    public static final short LOAD_DEFAULT_CALIBRATIONS = (short) 23;
    public static final short RESET_NOW = (short) 50;
    public static final short GET_I2C_RESET_CNT = (short) 51;
    public static final short GET_CHIP_TEMPERATURE = (short) 60;

    //specific FluorPen commands
    public static final short WHO = (short) 0;
    public static final short PING = (short) 1;
    public static final short GET_DEVICE_ID = (short) 8;
    public static final short SET_DEVICE_ID = (short) 9;
    /**
     * GET_FW_VERSION at 4 is placed after 8 and 9, so codes 0 to 29 are not listed in order. The
     * values 2, 5 to 7, 10, 16, 18 and 21 are not used here.
     */
    public static final short GET_FW_VERSION = (short) 4;
    public static final short GET_SERIAL_NR = (short) 17;
    public static final short SET_SERIAL_SPEED = (short) 20;
    public static final short GET_PROGRAM_SHA = (short) 24;
    public static final short GET_CFILES_SHA = (short) 25;
    public static final short GET_COMMIT_BIT = (short) 26;
    public static final short GET_FW_ID = (short) 27;
    public static final short GET_BUILD_NR = (short) 28;
    public static final short GET_HW_CONFIG = (short) 29;
    public static final short GET_FLM_SATURATION = (short) 1000;
    public static final short SET_FLM_SATURATION = (short) 1001;
    public static final short GET_FLM_MEASURING = (short) 1010;
    public static final short SET_FLM_MEASURING = (short) 1011;
    public static final short MEASURE_FT = (short) 1020;
    public static final short MEASURE_QY = (short) 1030;
}
