/*
 * Holds the bootloader command codes as short constants: the BootCore, CommonCore and CommonSystem
 * codes, plus codes for erasing memory and writing pages.
 */
package psi.bioreactor.message.command.gen;

public final class BootloaderCommands {
    public static final short PROGRAM_COMPLETED = 1003;
    public static final short RUN_USERLAND = 1004;
    public static final short WHO = 0;
    public static final short PING = 1;
    public static final short GET_DEVICE_ID = 8;
    public static final short SET_DEVICE_ID = 9;
    public static final short GET_FW_VERSION = 4;
    public static final short GET_SERIAL_NR = 17;
    public static final short SET_SERIAL_SPEED = 20;
    public static final short GET_PROGRAM_SHA = 24;
    public static final short GET_CFILES_SHA = 25;
    public static final short GET_COMMIT_BIT = 26;
    public static final short GET_FW_ID = 27;
    public static final short GET_BUILD_NR = 28;
    public static final short GET_HW_CONFIG = 29;
    /**
     * These continue below the BootCore codes, filling 1000 to 1004 with no gap;
     * Bootloaderv2Commands gives erase and page write other numbers.
     */
    public static final short ERASE_PROGRAM_MEMORY = 1000;
    public static final short ERASE_DATA_MEMORY = 1001;
    public static final short WRITE_PAGE = 1002;
}
