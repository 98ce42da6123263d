/*
 * Common base of the keyboard's keys. It holds either a character or a label with a key code, plus
 * the key's width in columns and its font scale, and builds the Swing button through createButton.
 * Subclasses supply the button, the event for a press, the character for a modifier state and how
 * the label is refreshed.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.AbstractButton;

/**
 * Base class for keys of the virtual keyboard.
 */
public abstract class VirtualKey {
  public final static int DEFAULT_WIDTH = 25;

  public final static int DEFAULT_HEIGHT = 30;

  public final static int DEFAULT_BORDER = 2;

  public final static Font font = new Font("Arial", Font.BOLD, 17);

  /**
   * Width in key columns; createButton converts it to pixels.
   */
  private int cols = 2;

  Character value;

  String label;

  int keyCode;

  /**
   * 0, the unset default, and 1 both mean no scaling.
   */
  float fontSize;

  AbstractButton button;

  public VirtualKey(char value) {
    this.value = value;
  }

  public VirtualKey(String label, int keyCode) {
    this.label = label;
    this.keyCode = keyCode;
  }

  protected final void setCols(int cols) {
    this.cols = cols;
  }

  public void setFontSize(float fontSize) {
    this.fontSize = fontSize;
  }

  public char getValue() {
    // Label-based keys fall back to the first character of their label, e.g. 'E' for Enter.
    return value == null ? label.charAt(0) : value;
  }

  protected abstract AbstractButton createButtonInt();

  public AbstractButton createButton() {
    AbstractButton c = createButtonInt();
		// Keys without a button, such as DummyKey, return null and skip all sizing.
		if (c != null) {
			Insets insets = c.getInsets();
			insets.left = DEFAULT_BORDER;
			insets.right = DEFAULT_BORDER;
			c.setMargin(insets);

      // Each column is 25 px plus a 2 px gap, minus one trailing gap: 2 columns give 52 px, and 18
      // give 484 px.
      int minWidth = (DEFAULT_WIDTH + DEFAULT_BORDER) * cols - DEFAULT_BORDER;

      Dimension minSize = c.getMinimumSize();
      minSize.width = Math.max(minSize.width, minWidth);
      minSize.height = DEFAULT_HEIGHT;
      c.setMinimumSize(minSize);
      c.setPreferredSize(minSize);

      c.setFocusPainted(false);
      c.setFont(font);
      // E.g. a scale of 0.8 turns the 17 pt font into 13.6 pt.
      if (fontSize != 0 && fontSize != 1) {
				Font derivedFont = c.getFont().deriveFont(c.getFont().getSize() * fontSize);
				c.setFont(derivedFont);
			}
      // Lets code that holds only the button find its key.
      c.putClientProperty("key", this);
      button = c;
		}
		return c;
  }

  public abstract AWTEvent createEvent(VirtualKeyboard keyboard);

  public abstract void recompute(int shiftDown);

  public abstract Character getChar(int shiftDown);

  public int getCols() {
    return cols;
  }
}
