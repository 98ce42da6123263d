package psi.bioreactor.message.command.gen;

/**
 * Command codes are Java shorts. Every value here is below 0x8000, so all read as positive, but a
 * code of 0x8000 or more would come out negative unless masked with 0xFFFF. As static final
 * primitives, the values are inlined into callers at compile time, so changing one means
 * rebuilding those callers. This class holds every code of the Base, Lights, Levels, Pumps,
 * StatusReg and Switches command classes, plus the feedback, OD, gas, pH, CO2, detector, PAR and
 * pressure codes. A value shared with another class must stay equal in both.
 */
public final class Photobioreactor25Commands {

    /**
     * Declaration order does not follow numeric order: WHO (0x0000) and PING (0x0001) are declared
     * further down, so find a code by its value, not its position.
     */
    public static final short RUN_BOOTLOADER = 0x0003;

    /**
     * The device name getter and setter sit on consecutive codes, 0x000B and 0x000C (11 and 12
     * decimal).
     */
    public static final short GET_DEVICE_NAME = 0x000B;

    /**
     * One above GET_DEVICE_NAME, in the same way that SET_DEVICE_ID (0x0009) is one above
     * GET_DEVICE_ID (0x0008).
     */
    public static final short SET_DEVICE_NAME = 0x000C;

    public static final short GET_CONFIG_STRING = 0x000D;

    /**
     * The constants are hex: 0x000E is 14 decimal. The note on SET_SERIAL_SPEED says id 14, but
     * its value 0x0014 is 20 decimal, so that note quotes the hex digits.
     */
    public static final short GET_UPTIME = 0x000E;

    /**
     * A separate code from GET_I2C_RESET_CNT (0x0033); the two must not be swapped.
     */
    public static final short GET_RESET_CNT = 0x000F;

    /**
     * MASTER_PING is 0x0013 (19 decimal) and is a different command code from PING at 0x0001.
     */
    public static final short MASTER_PING = 0x0013;

    /**
     * SAVE_EEDATA (0x0016) and LOAD_DEFAULT_CALIBRATIONS (0x0017) are adjacent, and 0x0015 has no
     * constant in this class.
     */
    public static final short SAVE_EEDATA = 0x0016;

    public static final short LOAD_DEFAULT_CALIBRATIONS = 0x0017;

    //Clears all setpoints and resets bioreactor
    public static final short RESET_NOW = 0x0032;

    /**
     * 0x0033 (51 decimal), directly after RESET_NOW at 0x0032 (50).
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

    /**
     * GET_PROGRAM_SHA through GET_HW_CONFIG form the unbroken run 0x0018 to 0x001D (24 to 29
     * decimal).
     */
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
     * Thermostat codes occupy 0x0438 to 0x0442, 0x049C to 0x04AE, and SET_TR_ENABLE_BOOT at
     * 0x04CE. TR_WHO opens the second block at 0x049C (1180 decimal).
     */
    public static final short TR_WHO = 0x049C;

    /**
     * 0x049D and 0x049E follow TR_WHO with no gap.
     */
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
     * Follows TR_FILL_PAGE (0x04A3). 0x04A5 and 0x04A6 have no constant here, while
     * PhotobioreactorNDCommands gives them to TR_RESEND_P and TR_RESEND. 0x04A2 is used by neither
     * class.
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

    //Get actinic light settings (min. step, current percentage, current intensity, output state
    public static final short GET_ACTINIC_LIGHT_SETTINGS = 0x03E9;

    //Sets actinic light intensity in µmol/(s*m^2)
    public static final short SET_ACTINIC_LIGHT_INTENSITY = 0x03EA;

    //Turns on\off actinic light
    public static final short SET_ACTINIC_LIGHT_STATE = 0x03EB;

    //Set actinic light percentage
    public static final short SET_ACTINIC_LIGHT_DAC_PERC = 0x03EC;

    //Get actinic light percentage
    public static final short GET_ACTINIC_LIGHT_DAC_PERC = 0x03ED;

    //Get actinic light calibration points
    public static final short GET_ACTINIC_LIGHT_CALIBRATION = 0x03EE;

    //Set actinic light calibration point
    public static final short SET_ACTINIC_LIGHT_CALIBRATION = 0x03EF;

    //Get actinic pulse settings (on period, off period, min brightness, max brightness, pulse length, pulse period, state)
    public static final short GET_ACTINIC_PULSE_SETTINGS = 0x03F2;

    //Set actinic pulse settings
    public static final short SET_ACTINIC_PULSE_SETTINGS = 0x03F3;

    //Get current actinic pulsing state
    public static final short GET_ACTINIC_PULSE_STATE = 0x03F4;

    //Turn on or off actinic pulsing
    public static final short SET_ACTINIC_PULSE_STATE = 0x03F5;

    //Get external lights calibration
    public static final short GET_EXT_LIGHT_CALIBRATION = 0x0409;

    //Set calibration point external lights
    public static final short SET_EXT_LIGHT_CALIBRATION = 0x040A;

    //Set DAC percentage of the external lights
    public static final short SET_EXT_LIGHT_DAC_PERC = 0x040B;

    //Set intensity of one of the eternal lights
    public static final short SET_EXT_LIGHT_INTENSITY = 0x040C;

    //Enable\disable one of the external lights
    public static final short SET_EXT_LIGHT_STATE = 0x040D;

    //Get settings from the external lights
    public static final short GET_EXT_LIGHT_SETTINGS = 0x040E;

    //Set name of the external lights
    public static final short SET_EXT_LIGHT_NAME = 0x040F;

    //Get feedback mode (none, chl, o2d
    public static final short GET_FLM_SATURATION = 0x03FC;

    //Set feedback mode (none, chl, o2d)
    public static final short SET_FLM_SATURATION = 0x03FD;

    //Set saturation percentage by given mode
    public static final short SET_FLM_SATURATION_PRC = 0x03FE;

    //Get measuring settings (none, chl, o2d)
    public static final short GET_FLM_MEASURING = 0x0411;

    //Set measuring settings (none, chl, o2d)
    public static final short SET_FLM_MEASURING = 0x0412;

    //Get current H2\O2 current ON settings
    public static final short GET_O2_H2_MODE = 0x041A;

    //Set H2\O2 current ON settings
    public static final short SET_O2_H2_MODE = 0x041B;

    //Get PWM settings (min, max)
    public static final short GET_PWM_SETTINGS = 0x0424;

    //Sets PWM percentage during measuring routine
    public static final short SET_PWM = 0x0425;

    //Get temperature (+16µC) of the OD termopile sensor (if exists)
    public static final short GET_DETECTOR_TEMPERATURE = 0x0443;

    //Measures fluorescens temperature at given frequency
    public static final short MEASURE_FT = 0x0456;

    //Add calibration value
    public static final short CALIBRATE_OD = 0x0461;

    //Get calibration status and ID
    public static final short GET_OD_CALIBRATION = 0x0462;

    //Start OD measurement. Responce (sstimulable OK) immediately after ID commit, data after PWM stabilization
    public static final short MEASURE_OD = 0x0463;

    //Get expected calibration values
    public static final short GET_OD_CAL_CONSTS = 0x0464;

    //Override calibration values
    public static final short SET_OD_CAL_CONSTS = 0x0465;

    //Get temperature correction coefficients (linear and quadratic), for up 2 8 wavelengths
    public static final short GET_OD_TEMP_CAL_CONSTS = 0x0466;

    //Set temperature correction coefficients
    public static final short SET_OD_TEMP_CAL_CONSTS = 0x0467;

    //Get installed OD leds types
    public static final short GET_OD_LED_TYPES = 0x0468;

    //Triggers quantum yield routine, assuming the PFR-A501-O2.5-FRRF was used as chl reference
    public static final short MEASURE_QY = 0x046A;

    //Start Old version of Quantum Yield measurement, Responce (sstimulable OK) immediately after ID commit, data after PWM stabilization
    public static final short MEASURE_QY_S = 0x046B;

    //Get concentration or partial pressures of oxygen and hydrogen (floats)
    public static final short GET_O2_H2 = 0x0474;

    //Odotain calibration points [ubytes]
    public static final short GET_O2H2_TEMP_CALIBRATION = 0x0475;

    //Set O2 and H2 temperature calibrations
    public static final short SET_O2H2_TEMP_CALIBRATION = 0x0476;

    //Get sensor calibration
    public static final short GET_O2H2_CALIBRATION = 0x0477;

    //Set oxygen calibration
    public static final short SET_O2H2_CALIBRATION = 0x0478;

    //Returns ph value with two decimal places
    public static final short GET_PH = 0x047E;

    //Returns unfiltered ph value
    public static final short GET_PH_RAW = 0x047F;

    //Get calibration ID and ph value
    public static final short GET_PH_CALIBRATION = 0x0480;

    //Set ph calibration value
    public static final short SET_PH_CALIBRATION = 0x0481;

    //Get ph calibration temperatures, coefficients and global AD conversion coefficients
    public static final short GET_PH_ADC_CALIBRATION = 0x0482;

    //Set ph calibration temperatures, coefficients and global AD conversion coefficients
    public static final short SET_PH_ADC_CALIBRATION = 0x0483;

    //Get thermostat register info (register, length)
    public static final short TR_GET_REG_INFO = 0x04AA;

    //Set thermostat register info (register, length)
    public static final short TR_SET_REG_INFO = 0x04AB;

    //Get last thermostat reading
    public static final short TR_GET_OUTPUT = 0x04AC;

    //Set thermostat output
    public static final short TR_SET_OUTPUT = 0x04AD;

    //Get thermostat Hardware ID info
    public static final short TR_GET_HWID = 0x04AE;

    //Enable OS boot after reset
    public static final short SET_TR_ENABLE_BOOT = 0x04CE;

    //Get CO2 level
    public static final short GET_CO2 = 0x04E2;

    //Get CO2 calibration parameters
    public static final short GET_CO2_CALIBRATION = 0x04E3;

    //Set CO2 calibration point[s]
    public static final short SET_CO2_CALIBRATION = 0x04E4;

    //Get CO2 sensor temperature and humidity
    public static final short GET_CO2_TEMP = 0x04E5;

    //Get enabled peripheral devices
    public static final short GET_PERIPHERY_STATE = 0x04EC;

    //Search i2c for device with given ID and enables it
    public static final short DETECT_I2C_DEVICE = 0x04ED;

    //Get optical detector temperature and current consts
    public static final short GET_OPT_DET_CONSTS = 0x0500;

    //Set optical detector measuring consts
    public static final short SET_OPT_DET_CONSTS = 0x0501;

    //Get detector offsets
    public static final short GET_OPT_DET_OFFSETS = 0x0502;

    //Set detector offsets
    public static final short SET_OPT_DET_OFFSETS = 0x0503;

    //Get detector noise
    public static final short GET_OPT_DET_NOISE = 0x0504;

    //Set detector noise
    public static final short SET_OPT_DET_NOISE = 0x0505;

    //Read detector calibration correction byte
    public static final short READ_DET_CAL_CORR_BYTE = 0x0507;

    //Write detector calibration correction byte
    public static final short WRITE_DET_CAL_CORR_BYTE = 0x0508;

    //Returns optical detector structure with data and error register
    public static final short GET_OPT_DET_VALUE = 0x0514;

    //Return detector mV[s] value
    public static final short GET_DETECTOR_VALUE_R = 0x0515;

    //Returns ADC mV[s] of the detector, but also turns ON given led and waits till signal is stabilized
    public static final short SET_OD_LED = 0x0516;

    //Measures signal from detector with LED
    public static final short MEASURE_WITH_LED = 0x0517;

    //Returns OPT_DET_VALUE_MT and optical detector end gain mode
    public static final short GET_OPT_DET_VALUE_RM = 0x0518;

    //Returns ADC reinitialization count
    public static final short GET_ADC_REINIT_CNT = 0x051E;

    //Returns Stirrer motor level sensor state
    public static final short GET_LEVEL_REGISTER = 0x04BA;

    //Returns level sensor[s] state
    public static final short GET_LEVEL_SENSOR = 0x04BB;

    //Returns PAR values
    public static final short GET_PAR_S = 0x04B0;

    //Get fotosintetic astive radiation calibration
    public static final short GET_PAR_CALIBRATION = 0x04B1;

    //Set fotosintetic astive radiation calibration value
    public static final short SET_PAR_CALIBRATION = 0x04B2;

    //Returns fluid pressure value
    public static final short GET_FLUID_PRESSURE = 0x050A;

    //Special command for calibrating pressure sensor offset values
    public static final short CALIBRATE_FP_OFFSETS = 0x050B;

    //Returns calibration offsets (float values)
    public static final short GET_FP_OFFSETS = 0x050C;

    //Set fluid pressure calibration
    public static final short SET_FP_OFFSETS = 0x050D;

}
