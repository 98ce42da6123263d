/*
 * Names the numeric command codes that a host sends to the GasAnalyserN firmware, as 16-bit signed
 * short constants with no behaviour of their own. Codes below 1000 form a common block whose names
 * and values recur in the gas mixer, light pen and multi cultivator command classes. Codes from
 * 1000 upward belong to this device alone. The same number can name different commands on
 * different devices: 1000 is GET_FLOW here but GET_MODE in GasMixerCommands. A code therefore only
 * has a meaning together with the class it comes from.
 */
package psi.bioreactor.message.command.gen;

/**
 *  This class contains codes of commands for GasAnalyserN firmware
 */
public final class GasAnalyserNCommands {

    //common:
    public static final short RUN_BOOTLOADER = 3;
    /**
     * The common codes from 3 to 60 carry the same names and values in every other command class
     * in this package, so changing one value here puts this device out of step with the rest.
     */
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

    //MiniMessage specific:
    public static final short WHO = 0;
    public static final short PING = 1;

    //simple:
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

    //specific:
    public static final short GET_FLOW = 1000;
    public static final short GET_FLOW_TARGET = 1001;
    public static final short SET_FLOW_TARGET = 1002;
    public static final short GET_FLOW_MAX = 1003;

    public static final short GET_CO2_AIR = 1010;
    public static final short SEND_VAISALA_DISP = 1011;
    public static final short SET_VAISALA_CAL_TEMP = 1012;
    public static final short SET_VAISALA_CAL_PRESS = 1013;

    public static final short GET_CO2_MEDIUM = 1020;
    public static final short GET_CO2_CALIBRATION = 1021;
    public static final short SET_CO2_CALIBRATION = 1022;

    public static final short GET_O2_MEDIUM = 1030;
    public static final short GET_PREC_PRESSURE = 1045;

    public static final short GET_TEMP_BR_AIR = 1050;
    public static final short GET_TEMP_BR_AIR_S = 1051;
    public static final short GET_TEMP_CHAMBER = 1052;
    public static final short GET_TEMP_CHAMBER_S = 1053;
    public static final short GET_CHAMBER_TARGET = 1054;
    public static final short SET_CHAMBER_TARGET = 1055;
    public static final short GET_TEMP_MEDIUM = 1056;

    public static final short GET_MODE = 1060;
    public static final short START_Z = 1070;
    public static final short STOP_Z = 1071;
    public static final short START_DRAIN = 1072;
    public static final short STOP_DRAIN = 1073;

    public static final short GET_SMALL_VALVES = 1080;
    public static final short SET_SMALL_VALVES = 1081;

    public static final short GET_TEMP_PWM = 1110;
    public static final short GET_Z_STIRRER = 1120;
    public static final short SET_Z_STIRRER = 1121;
    public static final short GET_VAISALA_PUMP = 1130;
    public static final short SET_VAISALA_PUMP = 1131;
    public static final short GET_INTAKE_PWM = 1140;
    public static final short SET_INTAKE_PWM = 1141;
    public static final short GET_CO2_COMP_STATE = 1150;
    public static final short SET_CO2_COMP_STATE = 1151;

    public static final short PROFUK = 1160;

    public static final short GET_AIR_O2_VALUE= 1170;
    public static final short SET_AIR_O2_CALIB = 1171;
    public static final short ERASE_AIR_O2_CALTAB = 1172;
    public static final short GET_AIR_O2_CALTAB_CNT = 1173;
    public static final short GET_AIR_O2_CALTAB_ITEM = 1174;
    public static final short SET_AIR_O2_CALTAB_ITEM = 1175;

    /**
     * Every value must fit a signed short, whose maximum is 32767, so a new code above that would
     * not compile without a cast; the highest code here is 1182.
     */
    public static final short STOP_BUBBLES = 1180;
    public static final short RESUME_BUBBLES = 1181;
    public static final short GET_BUBBLES_STATE= 1182;
}
