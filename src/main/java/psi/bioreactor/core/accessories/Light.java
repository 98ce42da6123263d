/*
 * Light sources addressed by a numeric channel and a name, plus the shared constants for their
 * keys, labels, units, number format and DAC full-scale values.
 */
package psi.bioreactor.core.accessories;

public interface Light {

    public static final long LED_OVERHEAT_ERROR = 1;

    public static final String SUM_ACCESSORY_KEY = "light-total";

    public static final String KEY = "light";

    public static final String KEY_PREFIX = "light-";

    public static final String SYS_KEY = "actinic-lights";

    public static final String LABEL_PREFIX = "Actinic light";

    public static final String LABEL_PREFIX_EXT = "External light";

    public static final String SUM_ACCESSORY_LABEL = "\u2211 Actinic lights";

    public static final String SUM_ACCESSORY_LABEL_EXT = "\u2211 External lights";

    /**
     * The unit string is micro sign plus E.
     */
    public static final String UNIT_UE = "\u00B5E";

    public static final String UNIT_PERC = "%";

    public static final String UNIT_DAC = "_dac";

    public static final String FMT = "0.##";

    /**
     * Two possible DAC full-scale values; Lights.intensityToDac takes the one that applies as its
     * maxDac argument.
     */
    public static final int MAX_DAC_1023 = 1023;

    public static final int MAX_DAC_1000 = 1000;

    public int getChannel();

    public String getLightName();

}
