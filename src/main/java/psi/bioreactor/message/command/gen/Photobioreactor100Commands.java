/*
 * Holds the command codes as short constants. It repeats every field of Photobioreactor041Commands
 * under the same name and value, then appends level, galvanic cell, fluid pressure and PROFUK
 * codes after the optical detector group. Each field is a compile-time constant copied into the
 * classes that use it, so callers must be recompiled after a value changes. No two fields share a
 * value, the added ones included, so a code maps back to at most one name.
 */
package psi.bioreactor.message.command.gen;

/**
 * Final with only static fields. Because it is a separate class, changing a value here leaves the
 * same-named field in Photobioreactor041Commands unchanged, so the two must be edited together to
 * keep the shared codes equal.
 */
final public class Photobioreactor100Commands {

  //general commands
  public static final short RUN_BOOTLOADER = 3;
  /**
   * General codes run from 3 to 60 at the top, yet the group also claims 1070 to 1073, 1270 and
   * 1271, so a code's range does not identify its heading.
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
  public static final short GET_SWITCHES = 1070;
  public static final short GET_SWITCH = 1071;
  public static final short SET_SWITCHES = 1072;
  public static final short SET_SWITCH = 1073;
  public static final short GET_ERROR_REG = 1270;
  public static final short GET_CAL_INFO = 1271;
  //uniform commands
  public static final short WHO = 0;
  public static final short PING = 1;
  public static final short GET_DEVICE_ID = 8;
  public static final short SET_DEVICE_ID = 9;
  /**
   * GET_FW_VERSION (4) comes after SET_DEVICE_ID (9), so the uniform group is not sorted by value.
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

//transmitters commands
  public static final short TR_GET_FW_VERSION = 1080;
  /**
   * GET_TR_SETTINGS (1081) plus 1000 gives the TR_SETTINGS answer 2081, and TR_GET_FW_INFO (1193)
   * below pairs the same way with TR_FW_INFO 2193.
   */
  public static final short GET_TR_SETTINGS = 1081;
  public static final short SET_TR_TEMP = 1082;
  public static final short SET_TR_STATE = 1083;
  public static final short GET_TR_TEMP = 1090;
  public static final short TR_WHO = 1180;
  public static final short TR_PROGRAMMING_COMPLETED = 1181;
  public static final short TR_PROGRAMMING_STATE = 1182;
  public static final short TR_RUN_BOOTLOADER = 1183;
  public static final short TR_RUN_USERLAND = 1184;
  public static final short TR_PROGRAM_ERASE = 1185;
  public static final short TR_FILL_PAGE = 1187;
  public static final short TR_SEND_BUFFER = 1188;
  public static final short TR_GET_TCAL = 1191;
  public static final short TR_SET_TCAL = 1192;
  public static final short TR_GET_FW_INFO = 1193;
  public static final short GET_PUMPS = 1220;
  /**
   * GET_PUMP_INFO (1221) pairs with the PUMP_INFO answer 2221. The pump codes 1220 to 1227 sit
   * under the transmitter heading although they form their own consecutive block.
   */
  public static final short GET_PUMP_INFO = 1221;
  public static final short SET_PUMP_PARAMS = 1222;
  public static final short SET_PUMP_STATE = 1223;
  public static final short GET_PUMP_VALVE = 1224;
  public static final short SET_PUMP_VALVE = 1225;
  public static final short START_PUMP_CALIBRATION = 1226;
  public static final short SET_PUMP_MAX_FLOW = 1227;
//actinic light commands
  public static final short GET_ACTINIC_LIGHT_SETTINGS = 1001;
  public static final short SET_ACTINIC_LIGHT_INTENSITY = 1002;
  public static final short SET_ACTINIC_LIGHT_STATE = 1003;
  public static final short SET_ACTINIC_LIGHT_DAC_PERC = 1004;
  public static final short GET_ACTINIC_LIGHT_DAC_PERC = 1005;
  public static final short GET_ACTINIC_LIGHT_CALIBRATION = 1006;
  public static final short SET_ACTINIC_LIGHT_CALIBRATION = 1007;
//actinic pulse commands
  public static final short GET_ACTINIC_PULSE_SETTINGS = 1010;
  public static final short SET_ACTINIC_PULSE_SETTINGS = 1011;
  public static final short GET_ACTINIC_PULSE_STATE = 1012;
  public static final short SET_ACTINIC_PULSE_STATE = 1013;

//external light commands
  public static final short GET_EXT_LIGHT_CALIBRATION = 1033;
  public static final short SET_EXT_LIGHT_CALIBRATION = 1034;
  public static final short SET_EXT_LIGHT_DAC_PERC = 1035;
  public static final short SET_EXT_LIGHT_INTENSITY = 1036;
  public static final short SET_EXT_LIGHT_STATE = 1037;
  public static final short GET_EXT_LIGHT_SETTINGS = 1038;
  public static final short SET_EXT_LIGHT_NAME = 1039;
  //FLM commands
  public static final short GET_FLM_SATURATION = 1020;
  /**
   * FLM reads pair with answers 1000 higher: GET_FLM_SATURATION (1020) above with FLM_SATURATION
   * 2020, and GET_FLM_MEASURING (1041) with FLM_MEASURING 2041.
   */
  public static final short SET_FLM_SATURATION = 1021;
  public static final short SET_FLM_SATURATION_PRC = 1022;
  public static final short GET_FLM_MEASURING = 1041;
  public static final short SET_FLM_MEASURING = 1042;
  //O2 H2 commands
  public static final short GET_O2_H2_MODE = 1050;
  public static final short SET_O2_H2_MODE = 1051;
  //PWM commands
  public static final short GET_PWM_SETTINGS = 1060;
  public static final short SET_PWM = 1061;
  //FT detector commands
  public static final short GET_DETECTOR_TEMPERATURE = 1091;
  public static final short MEASURE_FT = 1110;
  //OD detector commands
  public static final short CALIBRATE_OD = 1121;
  public static final short GET_OD_CALIBRATION = 1122;
  /**
   * MEASURE_OD (1123) pairs with the OD answer 2123, and GET_OD_LED_TYPES (1128) with OD_LED_TYPES
   * 2128, by the same offset of 1000.
   */
  public static final short MEASURE_OD = 1123;
  public static final short GET_OD_CAL_CONSTS = 1124;
  public static final short SET_OD_CAL_CONSTS = 1125;
  public static final short GET_OD_TEMP_CAL_CONSTS = 1126;
  public static final short SET_OD_TEMP_CAL_CONSTS = 1127;
  public static final short GET_OD_LED_TYPES = 1128;
  //QY detector commands
  public static final short MEASURE_QY = 1130;
  public static final short MEASURE_QY_S = 1131;
  //O2 H2 commands
  public static final short GET_O2_H2 = 1140;
  public static final short GET_O2H2_TEMP_CALIBRATION = 1141;
  public static final short SET_O2H2_TEMP_CALIBRATION = 1142;
  /**
   * GET_O2H2_CALIBRATION (1143) pairs with the O2H2_CALIBRATION answer 2143.
   */
  public static final short GET_O2H2_CALIBRATION = 1143;
  public static final short SET_O2H2_CALIBRATION = 1144;
  //pH detector commands
  public static final short GET_PH = 1150;
  public static final short GET_PH_RAW = 1151;
  public static final short GET_PH_CALIBRATION = 1152;
  public static final short SET_PH_CALIBRATION = 1153;
  public static final short GET_PH_ADC_CALIBRATION = 1154;
  public static final short SET_PH_ADC_CALIBRATION = 1155;
  //more transmitters commands
  public static final short TR_GET_REG_INFO = 1194;
  /**
   * TR_GET_REG_INFO (1194) and TR_GET_OUTPUT (1196) pair with the TR_REG_INFO (2194) and TR_OUTPUT
   * (2196) answers.
   */
  public static final short TR_SET_REG_INFO = 1195;
  public static final short TR_GET_OUTPUT = 1196;
  public static final short TR_SET_OUTPUT = 1197;
  public static final short TR_GET_HWID = 1198;
  public static final short SET_TR_ENABLE_BOOT = 1230;

  //CO2 commands
  public static final short GET_CO2 = 1250;
  public static final short GET_CO2_CALIBRATION = 1251;
  public static final short SET_CO2_CALIBRATION = 1252;
  public static final short GET_CO2_TEMP = 1253;
  //periphery commands
  public static final short GET_PERIPHERY_STATE = 1260;
  public static final short DETECT_I2C_DEVICE = 1261;

  //optical detector commands
  public static final short GET_OPT_DET_CONSTS = 1280;
  public static final short SET_OPT_DET_CONSTS = 1281;
  public static final short GET_OPT_DET_OFFSETS = 1282;
  public static final short SET_OPT_DET_OFFSETS = 1283;
  public static final short GET_OPT_DET_NOISE = 1284;
  public static final short SET_OPT_DET_NOISE = 1285;
  public static final short READ_DET_CAL_CORR_BYTE = 1287;  //RC for detector correction byte READ command
  public static final short WRITE_DET_CAL_CORR_BYTE = 1288; //WC for detector correction byte WRITE command
  /**
   * GET_OPT_DET_VALUE (1300) pairs with the OPT_DET_VALUE answer 2300.
   */
  public static final short GET_OPT_DET_VALUE = 1300;
  public static final short GET_DETECTOR_VALUE_R = 1301;
  public static final short SET_OD_LED = 1302;
  public static final short MEASURE_WITH_LED = 1303;
  public static final short GET_OPT_DET_VALUE_RM = 1304;
  public static final short GET_ADC_REINIT_CNT = 1310;
//layer commands
  public static final short GET_LEVEL_REGISTER = 1210;
  /**
   * Level codes 1210 and 1211 sit numerically between the transmitter codes ending at 1198 and the
   * pump codes starting at 1220, and no other field uses them.
   */
  public static final short GET_LEVEL_SENSOR = 1211;
//galvanic cell commands
  public static final short GET_PAR_S = 1200;
  /**
   * GET_PAR_S (1200), one line above, pairs with the PAR answer 2200 listed under the SW layer
   * responses. It and these two calibration codes appear in this class only, not in
   * Photobioreactor041Commands.
   */
  public static final short GET_PAR_CALIBRATION = 1201;
  public static final short SET_PAR_CALIBRATION = 1202;
//fluid pressure transducer commands
  public static final short GET_FLUID_PRESSURE = 1290;
  /**
   * GET_FLUID_PRESSURE (1290), one line above, pairs with the FLUID_PRESSURE answer 2290. The
   * block 1290 to 1293 falls between the optical detector codes ending at 1288 and
   * GET_OPT_DET_VALUE at 1300.
   */
  public static final short CALIBRATE_FP_OFFSETS = 1291;
  public static final short GET_FP_OFFSETS = 1292;
  public static final short SET_FP_OFFSETS = 1293;

  //profuk commands
  public static final short PROFUK = 1074;

}
