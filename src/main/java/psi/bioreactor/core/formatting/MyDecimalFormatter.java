/*
 * Wraps a java.text.DecimalFormat built from a pattern (default "0.#") with digit grouping turned
 * off, and exposes it as a NumberFormat so it can be passed to any API that takes one. A null
 * value is written as a placeholder text instead of failing. Any other value goes through
 * NumberFormat's Object dispatch into the long and double overloads, which hand off to the wrapped
 * formatter, and parsing does the same.
 */
package psi.bioreactor.core.formatting;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

public class MyDecimalFormatter extends NumberFormat {

    private final DecimalFormat numberFormat;
    private final String nullText;
    private final String fmtStr;

    public MyDecimalFormatter() {
        this("0.#", "N/A");
    }

    public MyDecimalFormatter(String decimalFmt) {
        this(decimalFmt, "N/A");
    }

    /**
     * A null pattern falls back to "0.#", so 2.0 prints "2" and 1.25 prints "1.2" under
     * DecimalFormat's default half-even rounding. Grouping is forced off even for a pattern such
     * as "#,##0.0".
     */
    public MyDecimalFormatter(String decimalFmt, String nullText) {
        this.fmtStr = (decimalFmt == null) ? "0.#" : decimalFmt;
        numberFormat = new DecimalFormat(fmtStr);
        numberFormat.setGroupingUsed(false);
        this.nullText = nullText;
    }

    public MyDecimalFormatter(String decimalFmt, char decimalSep) {
        this(decimalFmt, "N/A");
        // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back; with
        // ',' the value 1.5 prints as "1,5".
        DecimalFormatSymbols syms = numberFormat.getDecimalFormatSymbols();
        syms.setDecimalSeparator(decimalSep);
        numberFormat.setDecimalFormatSymbols(syms);
    }

    @Override
    public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos) {
        // A null nullText appends nothing and returns the buffer unchanged.
        if (number == null) {
            if (nullText != null) {
                return toAppendTo.append(nullText);
            } else {
                return toAppendTo;
            }
        } else {
            // NumberFormat routes integral Number types to format(long) and other Numbers to
            // format(double); a non-Number throws IllegalArgumentException.
            return super.format(number, toAppendTo, pos);
        }
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return numberFormat.format(number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return numberFormat.format(number, toAppendTo, pos);
    }

    @Override
    public Number parse(String text, ParsePosition pos) throws NumberFormatException {
        return numberFormat.parse(text, pos);
    }

    /**
     * parse(String) throws ParseException when no character can be parsed; the result may be a
     * Long or a Double, so doubleValue() gives one type.
     */
    public double parseDouble(String text) throws ParseException {
        return parse(text).doubleValue();
    }

    public String getFmtString() {
        return fmtStr;
    }
}
