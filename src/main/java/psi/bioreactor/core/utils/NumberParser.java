package psi.bioreactor.core.utils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

public class NumberParser {

	/**
	 * Parse double with DecimalFormat Parser - strict parsing not leading with other characters nor trailing
	 *
	 * @param text Text
	 * @return Double
	 * @throws NumberFormatException Provided String is not double
	 */
	public static double parseDouble(String text) throws NumberFormatException {
		// Decimal separator of the current locale, grouping disabled
		var fmt = NumberFormat.getNumberInstance();
		// With grouping off, "1,234" in en_US stops at the comma and fails instead of reading
		// 1234.
		fmt.setGroupingUsed(false);
		var num = parsePrivate(text, fmt);
		return num.doubleValue();
	}

	/**
	 * Parse double using the en_US number format
	 * @param text Text with double
	 * @return Double
	 * @throws NumberFormatException error
	 */
	public static double parseDoubleEnUs(String text) throws NumberFormatException {
		// Fixed US format, so the decimal separator is a dot whatever the default locale.
		var fmt = NumberFormat.getNumberInstance(Locale.US);
		fmt.setGroupingUsed(false);
		var num = parsePrivate(text, fmt);
		return num.doubleValue();
	}

	public static int parseInt(String text) throws NumberFormatException {
		// The integer instance parses only the integer part, so "1.5" stops at the dot and fails.
		var fmt = NumberFormat.getIntegerInstance();
		fmt.setGroupingUsed(false);
		return parsePrivate(text, fmt).intValue();
	}
	
	public static long parseLong(String text) throws NumberFormatException {
		var fmt = NumberFormat.getIntegerInstance();
		fmt.setGroupingUsed(false);
		return parsePrivate(text, fmt).longValue();
	}
	
	private static Number parsePrivate(String text, NumberFormat nf) throws NumberFormatException {
		Number n = null;
		// Null and empty input both throw NumberFormatException("Null text").
		if (text != null && !text.isEmpty()) {
			try {
				ParsePosition position = new ParsePosition(0);
				n = nf.parse(text, position);
				// The whole text must be consumed, so any leading or trailing characters, spaces
				// included, fail.
				if (position.getIndex() != text.length()) {
					throw new ParseException("Failed to parse entire double value from: " + text, position.getIndex());
				}
			} catch (ParseException ex) {
				throw new NumberFormatException(ex.getMessage());
			}
		}
		else {
			throw new NumberFormatException("Null text");
		}
		
		return n;
	}

}
