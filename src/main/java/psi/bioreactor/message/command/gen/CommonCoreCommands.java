/*
 * Four command codes repeated in BaseCommands and in every device and bootloader command class.
 */
package psi.bioreactor.message.command.gen;

public final class CommonCoreCommands {
    public static final short WHO = 0;
    public static final short PING = 1;
    public static final short GET_DEVICE_ID = 8;
    public static final short SET_DEVICE_ID = 9;
}
