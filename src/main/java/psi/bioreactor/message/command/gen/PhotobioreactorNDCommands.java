package psi.bioreactor.message.command.gen;

/**
 * Holds every code of PhotobioreactorBaseCommands plus GET_LEVEL_REGISTER, GET_LEVEL_SENSOR and
 * three thermostat codes: TR_GET_ERR_STATUS, TR_RESEND_P and TR_RESEND, which
 * Photobioreactor25Commands does not declare. Values shared with those classes must stay
 * identical. All are below 0x8000, so none turns negative as a short.
 */
public final class PhotobioreactorNDCommands {

    /**
     * Declaration order is not numeric: WHO (0x0000) appears further down.
     */
    public static final short RUN_BOOTLOADER = 0x0003;

    public static final short GET_DEVICE_NAME = 0x000B;

    public static final short SET_DEVICE_NAME = 0x000C;

    public static final short GET_CONFIG_STRING = 0x000D;

    public static final short GET_UPTIME = 0x000E;

    public static final short GET_RESET_CNT = 0x000F;

    /**
     * MASTER_PING (0x0013) and PING (0x0001) are separate codes.
     */
    public static final short MASTER_PING = 0x0013;

    public static final short SAVE_EEDATA = 0x0016;

    public static final short LOAD_DEFAULT_CALIBRATIONS = 0x0017;

    //Clears all setpoints and resets bioreactor
    public static final short RESET_NOW = 0x0032;

    /**
     * 0x0033 is one above RESET_NOW and is a different code from GET_RESET_CNT at 0x000F.
     */
    public static final short GET_I2C_RESET_CNT = 0x0033;

    //Returns current chip temperature in °C
    public static final short GET_CHIP_TEMPERATURE = 0x003C;

    //Get bitfield with enabled switches
    public static final short GET_SWITCHES = 0x042E;

    //Get current switch state
    public static final short GET_SWITCH = 0x042F;

    //Set bitfield with new switches state
    public static final short SET_SWITCHES = 0x0430;

    //Set switch to new state
    public static final short SET_SWITCH = 0x0431;

    //Get bitfield with error register
    public static final short GET_ERROR_REG = 0x04F6;

    //Get calibration ID and global flag
    public static final short GET_CAL_INFO = 0x04F7;

    //WHO command
    public static final short WHO = 0x0000;

    //Echo(ping) command
    public static final short PING = 0x0001;

    //Get Bioreactor unique ID
    public static final short GET_DEVICE_ID = 0x0008;

    //Set Bioreactor unique ID
    public static final short SET_DEVICE_ID = 0x0009;

    //Returns strig with current firmware version
    public static final short GET_FW_VERSION = 0x0004;

    //Get Bioreactor serial number
    public static final short GET_SERIAL_NR = 0x0011;

    //id 14 - Set to 0 for 9600; set to 1 for 19200; set to 2 for 38400;
    public static final short SET_SERIAL_SPEED = 0x0014;

    //Get SHA of the program
    public static final short GET_PROGRAM_SHA = 0x0018;

    //Get SHA of the programming files
    public static final short GET_CFILES_SHA = 0x0019;

    //CRC of current commit
    public static final short GET_COMMIT_BIT = 0x001A;

    //Bioreactor firmware ID
    public static final short GET_FW_ID = 0x001B;

    public static final short GET_BUILD_NR = 0x001C;

    public static final short GET_HW_CONFIG = 0x001D;

    //Return string with thermostat firmware version
    public static final short TR_GET_FW_VERSION = 0x0438;

    //Get thermostat settings (sensor tye, temperature, output state, alarms, PID)
    public static final short GET_TR_SETTINGS = 0x0439;

    //Sets the target temperature for thermostat
    public static final short SET_TR_TEMP = 0x043A;

    //Turns on\off heating\cooling
    public static final short SET_TR_STATE = 0x043B;

    //Returns last temperature measurement performed by thermostat
    public static final short GET_TR_TEMP = 0x0442;

    /**
     * In this class the thermostat codes are 0x0438 to 0x043C, 0x0442, and 0x049C to 0x04A9.
     * TR_GET_ERR_STATUS takes 0x043C, right after SET_TR_STATE.
     */
    public static final short TR_WHO = 0x049C;

    public static final short TR_PROGRAMMING_COMPLETED = 0x049D;

    public static final short TR_PROGRAMMING_STATE = 0x049E;

    //Start thermostat bootloader and go to reprogramming mode
    public static final short TR_RUN_BOOTLOADER = 0x049F;

    //Run thermostat from main app area
    public static final short TR_RUN_USERLAND = 0x04A0;

    //Allows erasing of flash page or program on uC
    public static final short TR_PROGRAM_ERASE = 0x04A1;

    //Fill the page buffer with programming data
    public static final short TR_FILL_PAGE = 0x04A3;

    /**
     * With TR_RESEND_P and TR_RESEND below, 0x04A3 to 0x04A9 is unbroken here; 0x04A2 has no
     * constant.
     */
    public static final short TR_SEND_BUFFER = 0x04A4;

    //Get NTC thermistor ADC calibration coefficients and reference
    public static final short TR_GET_TCAL = 0x04A7;

    //Set NTC thermistor calibration coefficients
    public static final short TR_SET_TCAL = 0x04A8;

    //Get thermostat firmware information
    public static final short TR_GET_FW_INFO = 0x04A9;

    //Returns number of available pumps
    public static final short GET_PUMPS = 0x04C4;

    //Returns pump information
    public static final short GET_PUMP_INFO = 0x04C5;

    //Set pump parameters
    public static final short SET_PUMP_PARAMS = 0x04C6;

    //Turn ON or OFF pump with given PWM
    public static final short SET_PUMP_STATE = 0x04C7;

    //Returns if act left or right valve is turned ON
    public static final short GET_PUMP_VALVE = 0x04C8;

    //Controls pump valves
    public static final short SET_PUMP_VALVE = 0x04C9;

    //Change calibrations at first or second flow point
    public static final short START_PUMP_CALIBRATION = 0x04CA;

    //Set maximum pump flow
    public static final short SET_PUMP_MAX_FLOW = 0x04CB;

    //Returns Stirrer motor level sensor state
    public static final short GET_LEVEL_REGISTER = 0x04BA;

    //Returns level sensor[s] state
    public static final short GET_LEVEL_SENSOR = 0x04BB;

    //For internal use only
    public static final short TR_GET_ERR_STATUS = 0x043C;

    //For internal use only
    public static final short TR_RESEND_P = 0x04A5;

    //For internal use only
    public static final short TR_RESEND = 0x04A6;

}
