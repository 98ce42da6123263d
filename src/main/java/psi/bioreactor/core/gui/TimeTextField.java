/*
 * Integer field that holds a duration in seconds and shows and edits it as h:mm:ss. The nested
 * formatter converts in both directions. Its document filter keeps both colons fixed and turns
 * most single-character edits into overwrites. After each filtered edit it commits the text and
 * calls markValidity, which colours the field and sets a tooltip when the text fails to parse or
 * the seconds fall outside the min/max range, then notifies the ChangeListener.
 */
package psi.bioreactor.core.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DocumentFilter;

import psi.bioreactor.core.gui.validators.ChangeListener;
import psi.bioreactor.core.utils.Utilities;

public class TimeTextField extends JFormattedTextField {

    private ChangeListener changeListener;
    private Color bgColor;
    private Border border;

    /**
     * Bounds read by isCorrect. Changing them does not recolour the field until the next edit
     * triggers markValidity.
     */
    private int minSec = 0;
    private int maxSec = Integer.MAX_VALUE;

//=============================================================================
//=============================== PUBLIC FACADE ===============================
//=============================================================================
    public TimeTextField() {
	super(new TimeTextFieldFormatter());
	initComponents();
    }

    private void initComponents() {
	setSeconds(minSec);
	setHorizontalAlignment(JTextField.RIGHT);
	// Captured at construction and used to restore the normal look in markValidity and
	// setEditable.
	bgColor = getBackground();
	border = getBorder();
    }

    public void setMinSeconds(int minSec) {
	this.minSec = minSec;
    }

    public void setMaxSeconds(int maxSec) {
	this.maxSec = maxSec;
    }

    public int getMinSeconds() {
	return minSec;
    }

    public int getMaxSeconds() {
	return maxSec;
    }

    public final int getSeconds() {
	// A value that is not an Integer yields 0. A null value yields 0 and is also reset to 0 in the
	// field.
	Integer val = null;
	try {
	    val = (Integer) getValue();
	} catch (Exception ex) {
	    return 0;
	}
	if (val == null) {
	    setValue(0);
	}
	return val == null ? 0 : val;
    }

    public final void setSeconds(int seconds) {
	setValue(Integer.valueOf(seconds));
    }

    // Returns true if the current value displayed by the TextField is correct.
    public boolean isCorrect() {
	final Integer value = (Integer) getValue();
	TimeTextFieldFormatter fmt = (TimeTextFieldFormatter) getFormatter();
	return fmt.isCorrect(value);
    }

    public void setChangeListener(ChangeListener listener) {
	changeListener = listener;
    }

    public void setValidator(AbstractFormatter formatter) {
	setFormatter(formatter);
    }

    @Override
    public void setEditable(boolean editable) {
	super.setEditable(editable);
	setBackground(editable ? bgColor : GUI.getDisabledFieldBg());
    }

    // Fixes the size to the one needed for the largest possible value.
    public void makeFixedSize() {
	// The field is sized to the text for Integer.MAX_VALUE, "596523:14:07", and then the old value
	// is put back.
	int seconds = getSeconds();
	setSeconds(Integer.MAX_VALUE);
	final Dimension pref = getPreferredSize();
	setMinimumSize(new Dimension(pref));
	setMaximumSize(new Dimension(pref));
	setPreferredSize(new Dimension(pref));
	setSeconds(seconds);
	revalidate();
    }

//=============================================================================
//=============================== PACKAGE FACADE ==============================
//=============================================================================    
    void markValidity() {
	if (isCorrect()) {
	    setBackground(bgColor);
	    setBorder(border);
	    setToolTipText(null);
	} else {
	    TimeTextFieldFormatter fmt = (TimeTextFieldFormatter) getFormatter();
	    setToolTipText(fmt.getErrorMsg());
	    // The error look derives from the background saved at construction, not the current one.
	    final Color errCol = GUI.getErrorColor(bgColor);
	    setBackground(errCol);
	    Border b = GUI.createBorder(this, border, errCol);
	    setBorder(b);
	}
	if (changeListener != null) {
	    changeListener.changed(this);
	}
    }

//=============================================================================
//================================ INNER CLASS ================================
//=============================================================================
    /**
     * Formatter for time values in the h:mm:ss format.
     */
    public static class TimeTextFieldFormatter extends DefaultFormatter {

	/**
	 * Hours take one to five digits, and minutes and seconds take 00-59 each; for example
	 * "1:02:03" matches.
	 */
	private static final Pattern TIME = Pattern.compile("^([0-9]{1,5}):([0-5][0-9]):([0-5][0-9])$");

	public TimeTextFieldFormatter() {
	    setOverwriteMode(false);
	}

	public boolean isCorrect(Integer value) {
	    final TimeTextField fld = (TimeTextField) getFormattedTextField();
	    return fld.isEditValid() && value != null && value >= fld.minSec && value <= fld.maxSec;
	}

	@Override
	public DocumentFilter getDocumentFilter() {
	    return new DocumentFilter() {
		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException {
		    if (text.length() == 1) {
			final int len = fb.getDocument().getLength();
			// In a text of length len the colons sit at len-6 and len-3; in "1:02:03" (len 7) they
			// are at 1 and 4. A character typed at a colon goes before it, and anywhere else it
			// goes after the character at offset, with the caret following. Multi-character
			// inserts are dropped.
			if (offset == len - 3 || offset == len - 6) {
			    fb.insertString(offset, text, attrs);
			} else {
			    fb.insertString(offset + 1, text, attrs);
			    getFormattedTextField().setCaretPosition(offset + 1);
			}
		    }
		    commitChanges();
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
		    if (length == 1) {
			final int len = fb.getDocument().getLength();
			// Only single-character deletes are handled, and deleting a colon is ignored. An hours
			// digit is removed when hours have two or more digits, so "12:34:56" at offset 0
			// becomes "2:34:56". Any other digit becomes "0" to keep the length, so "1:02:03" at
			// offset 3 becomes "1:00:03".
			if (offset == len - 3 || offset == len - 6) {
			    // colons cannot be removed
			} else if (offset < len - 5 && len > 7) {
			    fb.remove(offset, length);
			} else {
			    fb.replace(offset, length, "0", null);
			}
		    }
		    commitChanges();
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		    final int len = fb.getDocument().getLength();
		    if (text.length() > 1 || length > 1) {
			// Multi-character edits apply only when they replace the whole text and the new text
			// parses, as with setText. Other pastes and partial selections are discarded.
			if (length == len) {
			    try {
				stringToValue(text);
				fb.replace(offset, length, text, attrs);
			    } catch (Exception ignore) {
			    }
			}
		    } else {
			if (offset == len - 6) {
			    if (length == 0) {
				String s = fb.getDocument().getText(0, offset);
				// For typing at the end of the hours, a lone "0" hour is overwritten, so "0:00:00"
				// plus "5" becomes "5:00:00". Otherwise the digit is appended to the hours.
				if (s.equals("0")) {
				    fb.replace(offset - 1, text.length(), text, attrs);
				} else {
				    fb.replace(offset, length, text, attrs);
				}
			    }
			} else if (offset == len - 3) {
			    if (length == 0) {
				// Typing just before the second colon skips it and overwrites the first seconds
				// digit.
				getFormattedTextField().setCaretPosition(offset + 1);
				fb.replace(offset + 1, text.length(), text, attrs);
			    }
			} else {
			    // Any other single character overwrites the one at offset.
			    fb.replace(offset, text.length(), text, attrs);
			}
		    }
		    commitChanges();
		}
	    };
	}

	private void commitChanges() {
	    try {
		// The ParseException is swallowed because stringToValue has already cleared edit validity,
		// so markValidity shows the syntax error.
		getFormattedTextField().commitEdit();
	    } catch (ParseException ignore) {
	    }
	    ((TimeTextField) getFormattedTextField()).markValidity();
	}

	public String getErrorMsg() {
	    final TimeTextField fld = (TimeTextField) getFormattedTextField();
	    String txt = "Unknown error";
	    // Checks run in this order, so a syntax error hides a range error.
	    if (!fld.isEditValid()) {
		txt = "Invalid time syntax";
	    } else if (fld.getSeconds() > fld.getMaxSeconds()) {
		txt = "Maximal allowed time " + Utilities.formatDurationSec(fld.getMaxSeconds()) + " exceeded";
	    } else if (fld.getSeconds() < fld.getMinSeconds()) {
		txt = "Minimal allowed time " + Utilities.formatDurationSec(fld.getMinSeconds()) + " exceeded";
	    }
	    return txt;
	}

	//=============================================================================
	//================================ CONVERTERS =================================
	//=============================================================================
	@Override
	public Object stringToValue(String text) throws ParseException {
	    Matcher matcher = TIME.matcher(text);
	    final boolean match = matcher.matches();
	    setEditValid(match);
	    if (!match) {
		throw new ParseException(text, 0);
	    }
	    final int hours = Integer.parseInt(matcher.group(1));
	    final int minutes = Integer.parseInt(matcher.group(2));
	    final int seconds = Integer.parseInt(matcher.group(3));
	    // For example, 1, 2 and 3 give 3600 + 120 + 3 = 3723 seconds.
	    final int value = 3600 * hours + 60 * minutes + seconds;
	    return value;
	}

	@Override
	public String valueToString(Object value) throws ParseException {
	    if (value == null) {
		value = 0;
	    }
	    // Inverse of stringToValue: 3723 splits into 1, 2 and 3 and gives "1:02:03". Hours are not
	    // padded, but minutes and seconds are padded to two digits.
	    final int seconds = (int) value;
	    final int h = seconds / 3600;
	    final int m = (seconds % 3600) / 60;
	    final int s = seconds % 60;
	    return h + ":" + String.format("%02d", m) + ":" + String.format("%02d", s);
	}
    }
}
