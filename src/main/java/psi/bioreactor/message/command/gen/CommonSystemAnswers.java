/*
 * A single answer code, 301, repeated in the device and bootloader answer classes.
 */
package psi.bioreactor.message.command.gen;

public final class CommonSystemAnswers {
    public static final short UNSUPPORTED_SERIAL_SPEED = 301;
}
