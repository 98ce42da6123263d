package psi.bioreactor.message.command.gen;

/**
 * The light codes run from 0x03E9 to 0x040F (1001 to 1039 decimal) and match
 * Photobioreactor25Commands value for value. The replies to GET_ACTINIC_LIGHT_SETTINGS,
 * GET_ACTINIC_LIGHT_CALIBRATION, GET_ACTINIC_PULSE_SETTINGS and GET_EXT_LIGHT_SETTINGS are each
 * code plus 1000. SET_ACTINIC_LIGHT_DAC_PERC (0x03EC) comes one below its getter, the reverse of
 * the get-then-set order used elsewhere.
 */
public final class PhotobioreactorLightsCommands {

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

}
