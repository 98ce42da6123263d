/*
 * Holds short command codes: a block from 3 to 60, low codes 0 to 29, and a block from 1000 up to
 * 1061. No two fields share a value. The fields are compile-time constants inlined into the
 * classes that use them, so changing a value means recompiling those classes too.
 */
package psi.bioreactor.message.command.gen;

public final class FluorPenCommands {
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
     * GET_FW_VERSION is 4 but is listed after SET_DEVICE_ID at 9, so list order does not follow
     * value order. Check every field before picking a new code.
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
    /**
     * In each get and set pair with matching names, the set code is the get code plus one.
     * Examples are 1000 and 1001 here, 1042 and 1043 for OD_CAL_CONSTS, and 1060 and 1061 for
     * OPT_DET_CONSTS.
     */
    public static final short SET_FLM_SATURATION = (short) 1001;
    public static final short GET_FLM_MEASURING = (short) 1010;
    public static final short SET_FLM_MEASURING = (short) 1011;
    public static final short MEASURE_FT = (short) 1020;
    public static final short MEASURE_QY = (short) 1030;
    public static final short CALIBRATE_OD = (short) 1040;
    public static final short MEASURE_OD = (short) 1041;
    public static final short GET_OD_CAL_CONSTS = (short) 1042;
    public static final short SET_OD_CAL_CONSTS = (short) 1043;
    public static final short GET_DETECTOR_VALUE = (short) 1050;
    public static final short GET_DETECTOR_VALUE_R = (short) 1051;
    /**
     * SET_OD_LED at 1052 sits in the 1050 block next to the two detector reads, not with the OD
     * codes at 1040 to 1043.
     */
    public static final short SET_OD_LED = (short) 1052;
    public static final short GET_OPT_DET_CONSTS = (short) 1060;
    public static final short SET_OPT_DET_CONSTS = (short) 1061;
}
