package psi.bioreactor.message.command.gen;

/**
 * The pump codes run from 0x04C4 to 0x04CB (1220 to 1227) with no gaps, and match the Base, ND and
 * 25 command classes value for value.
 */
public final class PhotobioreactorPumpsCommands {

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

}
