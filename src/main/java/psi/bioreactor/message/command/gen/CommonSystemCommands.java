/*
 * Holds nine system command codes, from 4 to 29, as short constants; the AOM, BRLight and
 * Extractor command classes and both bootloader command classes repeat them unchanged.
 */
package psi.bioreactor.message.command.gen;

public final class CommonSystemCommands {
    public static final short GET_FW_VERSION = 4;
    public static final short GET_SERIAL_NR = 17;
    public static final short SET_SERIAL_SPEED = 20;
    public static final short GET_PROGRAM_SHA = 24;
    public static final short GET_CFILES_SHA = 25;
    public static final short GET_COMMIT_BIT = 26;
    public static final short GET_FW_ID = 27;
    public static final short GET_BUILD_NR = 28;
    public static final short GET_HW_CONFIG = 29;
}
