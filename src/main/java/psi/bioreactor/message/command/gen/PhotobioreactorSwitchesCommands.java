package psi.bioreactor.message.command.gen;

/**
 * The switch codes run from 0x042E to 0x0431 (1070 to 1073) with no gaps, the same as in the Base,
 * ND and 25 command classes.
 */
public final class PhotobioreactorSwitchesCommands {

    //Get bitfield with enabled switches
    public static final short GET_SWITCHES = 0x042E;

    //Get current switch state
    public static final short GET_SWITCH = 0x042F;

    //Set bitfield with new switches state
    public static final short SET_SWITCHES = 0x0430;

    //Set switch to new state
    public static final short SET_SWITCH = 0x0431;

}
