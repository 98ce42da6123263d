/*
 * Holds short command codes: low codes from 0 to 60 in two blocks, then a 1000-range block up to
 * 1182 grouped in tens. No two fields share a value. As compile-time constants they are copied
 * into calling classes, so renumbering a code needs those classes recompiled.
 */
package psi.bioreactor.message.command.gen;

public final class GasAnalyserBaseCommands {
    //BaseGasAnalyser commands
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

    //specific GasAnalyser commands
    public static final short WHO = (short) 0;
    public static final short PING = (short) 1;
    public static final short GET_DEVICE_ID = (short) 8;
    public static final short SET_DEVICE_ID = (short) 9;
    /**
     * GET_FW_VERSION is 4 but is listed after 8 and 9. The codes 2, 5 to 7, 10, 16, 18 and 21 are
     * not used in this class.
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
    public static final short GET_FLOW = (short) 1000;
    public static final short GET_FLOW_TARGET = (short) 1001;
    /**
     * Each get and set pair with matching names puts the set code one above the get code, as with
     * 1001 and 1002 here, 1054 and 1055 for the chamber target, or 1174 and 1175 for the
     * calibration table item.
     */
    public static final short SET_FLOW_TARGET = (short) 1002;
    public static final short GET_FLOW_MAX = (short) 1003;
    public static final short GET_CO2_AIR = (short) 1010;
    public static final short SEND_VAISALA_DISP = (short) 1011;
    public static final short SET_VAISALA_CAL_TEMP = (short) 1012;
    public static final short SET_VAISALA_CAL_PRESS = (short) 1013;
    public static final short GET_CO2_MEDIUM = (short) 1020;
    public static final short GET_CO2_CALIBRATION = (short) 1021;
    public static final short SET_CO2_CALIBRATION = (short) 1022;
    public static final short GET_O2_MEDIUM = (short) 1030;
    /**
     * GET_PREC_PRESSURE at 1045 is the only code in the 1040 block here, which leaves 1040 to 1044
     * unused in this class.
     */
    public static final short GET_PREC_PRESSURE = (short) 1045;
    public static final short GET_TEMP_BR_AIR = (short) 1050;
    public static final short GET_TEMP_BR_AIR_S = (short) 1051;
    public static final short GET_TEMP_CHAMBER = (short) 1052;
    public static final short GET_TEMP_CHAMBER_S = (short) 1053;
    public static final short GET_CHAMBER_TARGET = (short) 1054;
    public static final short SET_CHAMBER_TARGET = (short) 1055;
    public static final short GET_TEMP_MEDIUM = (short) 1056;
    public static final short GET_MODE = (short) 1060;
    /**
     * START and STOP codes come in adjacent pairs, 1070 and 1071 then 1072 and 1073, with the stop
     * code one higher than its start code.
     */
    public static final short START_Z = (short) 1070;
    public static final short STOP_Z = (short) 1071;
    public static final short START_DRAIN = (short) 1072;
    public static final short STOP_DRAIN = (short) 1073;
    public static final short GET_SMALL_VALVES = (short) 1080;
    public static final short SET_SMALL_VALVES = (short) 1081;
    /**
     * GET_TEMP_PWM at 1110 has no set code in this class, and the 1090 and 1100 blocks before it
     * are empty.
     */
    public static final short GET_TEMP_PWM = (short) 1110;
    public static final short GET_Z_STIRRER = (short) 1120;
    public static final short SET_Z_STIRRER = (short) 1121;
    public static final short GET_VAISALA_PUMP = (short) 1130;
    public static final short SET_VAISALA_PUMP = (short) 1131;
    public static final short GET_INTAKE_PWM = (short) 1140;
    public static final short SET_INTAKE_PWM = (short) 1141;
    public static final short GET_CO2_COMP_STATE = (short) 1150;
    public static final short SET_CO2_COMP_STATE = (short) 1151;
    public static final short GET_AIR_O2_VALUE = (short) 1170;
    public static final short SET_AIR_O2_CALIB = (short) 1171;
    /**
     * The 1170 block holds six codes, 1170 to 1175, with no gap. SET_AIR_O2_CALIB at 1171 is not
     * paired by name with the read at 1170.
     */
    public static final short ERASE_AIR_O2_CALTAB = (short) 1172;
    public static final short GET_AIR_O2_CALTAB_CNT = (short) 1173;
    public static final short GET_AIR_O2_CALTAB_ITEM = (short) 1174;
    public static final short SET_AIR_O2_CALTAB_ITEM = (short) 1175;
    /**
     * STOP_BUBBLES 1180, RESUME_BUBBLES 1181 and GET_BUBBLES_STATE 1182 end the list, and 1182 is
     * the highest command code here.
     */
    public static final short STOP_BUBBLES = (short) 1180;
    public static final short RESUME_BUBBLES = (short) 1181;
    public static final short GET_BUBBLES_STATE = (short) 1182;
}
