package psi.bioreactor.message.command.gen;

/**
 * The same two values as GET_LEVEL_REGISTER and GET_LEVEL_SENSOR in the 25 and ND command classes.
 */
public final class PhotobioreactorLevelsCommands {

    //Returns Stirrer motor level sensor state
    public static final short GET_LEVEL_REGISTER = 0x04BA;

    //Returns level sensor[s] state
    public static final short GET_LEVEL_SENSOR = 0x04BB;

}
