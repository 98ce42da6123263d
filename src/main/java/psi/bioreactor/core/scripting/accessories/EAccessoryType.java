package psi.bioreactor.core.scripting.accessories;

/**
 * Describes common types of accessories.
 */
public enum EAccessoryType {

    /**
     * Invalid - not specified
     */
    INVALID(0x00),

    /**
     * Regulation type - accessories whose value can be adjusted
     */
    REGULATOR(0x01),

    /**
     * Stream sensor types like offgas, optical density sensor, oxymeters...
     */
    SENSOR(0x02),

    /**
     * Artificial sensor like AccumulatedFeedVolume
     */
    ARTIFICIAL(0x04),
    
    /**
     * Miscellaneous accessories
     */
    OTHER(0x08),

    /**
     * Extra added sensor like pressure sensor, accelerometer in shakers...
     */
    EXTRA_SENSOR(0x10),

    /**
     * User-defined type of accessory
     */
    USER(0x20);

    private final short type;

    EAccessoryType(int type) {
        // The byte cast keeps only the low eight bits, sign-extended. Every current code is at
        // most 0x20, so each passes through unchanged.
        this.type = (short) (byte) type;
    }

    public short shortType() {
        return type;
    }

    /**
     * Matches exact codes only, not bit combinations. For example, 0x03 throws
     * IllegalArgumentException.
     */
    public static EAccessoryType fromType(short code) {
        for (EAccessoryType type : values()) {
            if (type.shortType() == code) {
                return type;
            }
        }

        throw new IllegalArgumentException("Invalid accessory type: " + code);
    }
}
