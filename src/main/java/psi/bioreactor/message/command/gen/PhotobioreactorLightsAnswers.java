package psi.bioreactor.message.command.gen;

/**
 * Each settings or calibration reply here is its get command plus 1000; for example,
 * GET_ACTINIC_LIGHT_SETTINGS 0x03E9 (1001) gives 0x07D1 (2001).
 */
public final class PhotobioreactorLightsAnswers {

    //Actual actinic light intensity and state info
    public static final short ACTINIC_LIGHT_SETTINGS = 0x07D1;

    //Light calibration points
    public static final short LIGHT_CALIBRATION = 0x07D6;

    /**
     * 0x07DA (2010) is GET_ACTINIC_PULSE_SETTINGS 0x03F2 (1010) plus 1000.
     */
    public static final short ACTINIC_PULSE_SETTINGS = 0x07DA;

    //Actual external lights state, intensity and name
    public static final short EXT_LIGHT_SETTINGS = 0x07F6;

    //External light state change
    public static final short EXT_LIGHT_CHANGE = 0x2BC2;

    //Automatic change of the actinic pulse on and off state
    public static final short ACTINIC_PULSE_STATE_CHANGE = 0x2BC3;

}
