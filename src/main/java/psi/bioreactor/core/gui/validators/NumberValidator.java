/*
 * Checks that text typed into a Swing field is a number inside an inclusive range, and converts
 * accepted text to a Double, Long or Integer. The runtime class of min picks the path. Double
 * bounds are parsed as double and compared through Value.valuesCompare with a precision, while
 * every other bound class is parsed as long and compared exactly. validate returns null or a
 * message, which Validator shows as a tooltip and as error colours. getInfoMsg describes the
 * range, with '?' for an open end.
 */
package psi.bioreactor.core.gui.validators;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.utils.NumberParser;

/**
 * This is generic number validator that can validate ranges of number types: Double, Long, Int.
 */
public class NumberValidator<N extends Number> extends Validator {
    public static final int NUM_DOUBLE = 0;
    public static final int NUM_LONG = 1;
    /**
     * Bounds are inclusive. min must be non-null, because its class selects the parsing branch in
     * validate, getValue and getInfoMsg.
     */
    private N min, max;
    private final String fmtStr;
    /**
     * Passed to Value.valuesCompare for Double ranges. It is 8 without a format string, otherwise
     * the format string's length, e.g. 5 for "0.000".
     */
    private final int precision;
    /**
     * When true, null or empty text passes validate; getValue still returns null for such text.
     */
    private boolean allowEmpty;

    public static NumberValidator<Double> createDouble(double min, double max) {
        return new NumberValidator<Double>(min, max, null);
    }

    public static NumberValidator<Double> createDouble(double min, double max, String fmtStr) {
        return new NumberValidator<Double>(min, max, fmtStr);
    }

    public static NumberValidator<Long> createLong(long min, long max) {
        return new NumberValidator<Long>(min, max, null);
    }

    public static NumberValidator<Integer> createInt(int min, int max) {
        return new NumberValidator<Integer>(min, max, null);
    }

    /**
     * Generic factory. Only Double, Long and Integer bounds are converted by getValue; other
     * classes yield null there and take the long branch in validate.
     */
    public static <X extends Number> NumberValidator<X> createNumber(X min, X max) {
        return new NumberValidator<X>(min, max, null);
    }

    /**
     * NumberValidator constructor.
     *
     * @param min    Minimal allowed value
     * @param max    Maximal allowed value
     * @param fmtStr Format string for print output. If null, then default will be used
     */
    protected NumberValidator(N min, N max, String fmtStr) {
        setRange(min, max);
        this.precision = fmtStr == null ? 8 : fmtStr.length();
        this.fmtStr = fmtStr;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    /**
     * Set range of allowed values
     *
     * @param min Min allowed value
     * @param max Max allowed value
     */
    private void setRange(N min, N max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String validate(String s) {
        // Emptiness is tested before parsing; whitespace-only text is not empty here and goes to
        // the parser.
        if (s == null || s.isEmpty()) {
            if (allowEmpty) return null;
            return "Please enter a value: \n" + getInfoMsg();
        } else {
            try {
                // A NaN bound disables that side, so createDouble(Double.NaN, 10) accepts anything
                // up to 10.
                if (Double.class.isAssignableFrom(getMin().getClass())) {
                    double d = NumberParser.parseDouble(s);
                    MyDecimalFormatter fmt = new MyDecimalFormatter(fmtStr == null ? "0.#####" : fmtStr);
                    if (!Double.isNaN(getMax().doubleValue()) && Value.valuesCompare(d, getMax().doubleValue(), precision) > 0)
                        return "Value must be <= " + fmt.format(getMax().doubleValue());
                    else if (!Double.isNaN(getMin().doubleValue()) && Value.valuesCompare(d, getMin().doubleValue(), precision) < 0)
                        return "Value must be >= " + fmt.format(getMin().doubleValue());
                    else
                        return null;
                } else {
                    // Long and Integer bounds both land here; e.g. createInt(0, 100) with "150"
                    // parses to 150, which is greater than 100, and yields "Value must be <= 100".
                    long d = NumberParser.parseLong(s);
                    if (d > getMax().longValue())
                        return "Value must be <= " + (getMax().longValue());
                    else if (d < getMin().longValue())
                        return "Value must be >= " + getMin().longValue();
                    else
                        return null;
                }
            } catch (NumberFormatException e) {
                // A parse failure becomes a message instead of an exception, so verify still gets
                // an error string to display.
                return "Bad number format: " + e.getMessage();
            }
        }
    }

    @Override
    public N getValue(String s) {
        // Unlike validate, this ignores allowEmpty and the range, and exceptions from NumberParser
        // reach the caller.
        if (s == null || s.isEmpty()) {
            return null;
        } else {
            if (Double.class.isAssignableFrom(getMin().getClass())) {
                double d = NumberParser.parseDouble(s);
                return (N) new Double(d);
            } else if (Long.class.isAssignableFrom(getMin().getClass())) {
                long l = NumberParser.parseLong(s);
                return (N) new Long(l);
            } else if (Integer.class.isAssignableFrom(getMin().getClass())) {
                int i = NumberParser.parseInt(s);
                return (N) new Integer(i);
            } else {
                // Any other bound class gives null even for non-empty text.
                return null;
            }
        }
    }

    @Override
    public String getInfoMsg() {
        MyDecimalFormatter fmt = new MyDecimalFormatter(fmtStr == null ? "0.#####" : fmtStr);
        String minStr;
        String maxStr;
        // '?' marks an open end: NaN for doubles, or the type's MIN_VALUE or MAX_VALUE for longs
        // and ints; e.g. createLong(0, Long.MAX_VALUE) reads "Range: 0-?".
        minStr = maxStr = "?";
        if (Double.class.isAssignableFrom(getMin().getClass())) {
            double minN = getMin().doubleValue();
            double maxN = getMax().doubleValue();
            minStr = Double.isNaN(minN) ? "?" : fmt.format(minN);
            maxStr = Double.isNaN(maxN) ? "?" : fmt.format(maxN);
        } else if (Long.class.isAssignableFrom(getMin().getClass())) {
            long minN = getMin().longValue();
            long maxN = getMax().longValue();
            minStr = Long.MIN_VALUE == minN ? "?" : Long.toString(minN);
            maxStr = Long.MAX_VALUE == maxN ? "?" : Long.toString(maxN);
        } else if (Integer.class.isAssignableFrom(getMin().getClass())) {
            int minN = getMin().intValue();
            int maxN = getMax().intValue();
            minStr = Integer.MIN_VALUE == minN ? "?" : Integer.toString(minN);
            maxStr = Integer.MAX_VALUE == maxN ? "?" : Integer.toString(maxN);
        }
        return "Range: " + minStr + "-" + maxStr;
    }

    /**
     * @return the min
     */
    public N getMin() {
        return min;
    }

    /**
     * @return the max
     */
    public N getMax() {
        return max;
    }

    @Override
    public String toString() {
        // Uses the bounds' own toString, without the format string.
        return min + "-" + max;
    }
}
