/*
 * Two answer codes, 600 and 601, which both bootloader answer classes repeat.
 */
package psi.bioreactor.message.command.gen;

public final class BootCoreAnswers {
    public static final short PROGRAM_WRITE_ERROR = 600;
    public static final short PROGRAM_NOT_LOADED = 601;
}
