/*
 * A symbol key with up to four characters, chosen by the Shift and Alt bits of the modifiers.
 * getChar picks the character and recompute relabels the button with it. createEvent sends that
 * character as a typed character, unless another modifier such as Ctrl is latched. In that case it
 * builds a key press from the plain character instead.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Key for a symbol with separate values for Shift, Alt and Alt+Shift.
 */
public class OtherKey extends VirtualKey {
  final char shiftValue;
  char altValue, altShiftValue;

  public OtherKey(char val, char shiftValue, char altValue, char altShiftValue) {
    super(val);
    this.shiftValue = shiftValue;
    this.altValue = altValue;
    this.altShiftValue = altShiftValue;
  }

  /**
   * Alt is neutral here: altValue equals the plain value and altShiftValue equals the Shift value.
   */
  public OtherKey(char val, char shiftValue) {
    super(val);
    this.shiftValue = shiftValue;
    this.altValue = val;
    this.altShiftValue = shiftValue;
  }


  /**
   * Shift does not change this key. altValue and altShiftValue keep the char default of zero,
   * which getChar returns while Alt is set.
   */
  public OtherKey(char val, int cols){
    super(val);
    this.shiftValue = val;
    setCols(cols);
  }

  @Override
  protected AbstractButton createButtonInt() {
    button = new JButton(label != null ? label : new String(new char[]{getChar(0)}));
    return button;
  }

  @Override
  public AWTEvent  createEvent(VirtualKeyboard vk) {
      final AWTEvent event;
      final int modifiers = vk.modifiers;
      // without modifiers other than Shift and Alt the character is typed, otherwise a key press is sent
      if (((modifiers & ~(KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == 0)) {
        final int type = KeyEvent.KEY_TYPED;
        final int code = 0;
        event = new KeyEvent(vk, type, System.currentTimeMillis(), modifiers,
              KeyEvent.VK_UNDEFINED, getChar(vk.modifiers));
      } else {
        final int type = KeyEvent.KEY_PRESSED;
        // The char widens to int and its code is used as the key code; e.g. '-' is 45, the value
        // of VK_MINUS.
        KeyStroke ks = KeyStroke.getKeyStroke(this.getValue(), modifiers);
        event = new KeyEvent(vk, type, System.currentTimeMillis(), modifiers,
              ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED);
      }
      vk.resetToggles();
    return event;
  }

  @Override
  public Character getChar(int shiftDown) {
    final boolean isShift = (shiftDown & KeyEvent.SHIFT_DOWN_MASK) > 0;
    final boolean isAlt = (shiftDown & KeyEvent.ALT_DOWN_MASK) > 0;
    // E.g. for OtherKey('1', '!'): Shift gives '!', Alt gives '1', and Alt plus Shift gives '!'.
    if (isShift) {
      if (isAlt)
        return altShiftValue;
      else
        return shiftValue;
    } else {
      if (isAlt)
        return altValue;
      else
        return this.value;
    }
  }

  @Override
  public void recompute(int shiftDown) {
    // A non-null label takes precedence over the character, so such a button keeps its text
    // whatever the modifiers are.
    button.setText(label != null ? label : new String(new char[]{getChar(shiftDown)}));
  }
}
