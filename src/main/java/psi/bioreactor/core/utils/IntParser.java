/*
 * Parses a whole string as an int with the default-locale integer format; leftover text throws
 * NumberFormatException, e.g. "12ab" stops at index 2.
 */
package psi.bioreactor.core.utils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

public class IntParser {

	private static final NumberFormat nf = NumberFormat.getIntegerInstance();


	public static int parse(String text) {
		try {
			ParsePosition position = new ParsePosition(0);
			Number n;
			// NumberFormat is not thread-safe, so the shared instance is locked for each parse.
			synchronized (nf) {
				n = nf.parse(text, position);
			}

			if (n == null || position.getIndex() != text.length()) {
				throw new ParseException("Failed to parse entire int value", position.getIndex());
			}
			return n.intValue();
		}
		catch (ParseException ex) {
			throw new NumberFormatException(ex.getMessage());
		}
	}

}
