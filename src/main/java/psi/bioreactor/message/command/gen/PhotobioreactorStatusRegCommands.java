package psi.bioreactor.message.command.gen;

/**
 * 0x04F6 and 0x04F7 (1270 and 1271 decimal), the same as in the Base, ND and 25 command classes.
 */
public final class PhotobioreactorStatusRegCommands {

    //Get bitfield with error register
    public static final short GET_ERROR_REG = 0x04F6;

    //Get calibration ID and global flag
    public static final short GET_CAL_INFO = 0x04F7;

}
