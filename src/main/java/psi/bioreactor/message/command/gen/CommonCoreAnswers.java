/*
 * Holds the core answer codes as short constants; the answer classes of AOM, BRLight, Extractor,
 * Base and both bootloaders repeat them all with the same values.
 */
package psi.bioreactor.message.command.gen;

public final class CommonCoreAnswers {
    /**
     * Values are spread over separate ranges from 100 up to 10001, all within the range of a
     * short.
     */
    public static final short OK = 100;
    public static final short STRING = 101;
    public static final short BOOL = 102;
    public static final short UINT8 = 110;
    public static final short UINT16 = 111;
    public static final short UINT32 = 112;
    public static final short INT8 = 113;
    public static final short INT16 = 114;
    public static final short INT32 = 115;
    public static final short FLOAT = 116;
    public static final short ERROR = 130;
    public static final short LOST_RESPONSE = 140;
    public static final short NO_SUCH_COMMAND = 200;
    public static final short MALFORMED_STRUCT = 201;
    public static final short I2C_COMUNICATION_ERROR = 500;
    public static final short BUSY = 10000;
    public static final short READY = 10001;
}
