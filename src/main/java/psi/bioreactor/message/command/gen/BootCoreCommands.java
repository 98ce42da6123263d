/*
 * Two command codes, 1003 and 1004, repeated by both bootloader command classes.
 */
package psi.bioreactor.message.command.gen;

public final class BootCoreCommands {
    public static final short PROGRAM_COMPLETED = 1003;
    public static final short RUN_USERLAND = 1004;
}
