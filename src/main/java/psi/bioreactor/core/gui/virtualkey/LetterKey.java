/*
 * A key that types one character, upper-cased while the Shift bit is set in the modifiers passed
 * in. recompute keeps the button label in step with that state. createEvent turns a press into a
 * typed character, or into a key press when Ctrl or Alt is latched.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Key for a letter or digit; Shift switches it to upper case.
 */
public class LetterKey extends VirtualKey {
  public LetterKey(char value) {
    super(value);
  }

  public LetterKey(char value, int cols) {
    super(value);
    setCols(cols);
  }

  @Override
  protected AbstractButton createButtonInt() {
    button = new JButton(new String(new char[]{getChar(0)}));
    return button;
  }

  @Override
  public AWTEvent createEvent(VirtualKeyboard vk) {
    final AWTEvent event;
    final int modifiers = vk.modifiers;
    // without modifiers other than Shift the character is typed, otherwise a key press is sent
    if (((modifiers & ~KeyEvent.SHIFT_DOWN_MASK) == 0)) {
      final int type = KeyEvent.KEY_TYPED;
      final int code = 0;
      event = new KeyEvent(vk, type, System.currentTimeMillis(), modifiers,
          KeyEvent.VK_UNDEFINED, getChar(vk.modifiers));
    } else {
      final int type = KeyEvent.KEY_PRESSED;
      // The upper-cased char widens to int, so getKeyStroke(int, int) uses its code as the key
      // code; 'c' with Ctrl becomes 'C', 67, which is VK_C.
      KeyStroke ks = KeyStroke.getKeyStroke(Character.toUpperCase(this.getValue()), modifiers);
      event = new KeyEvent(vk, type, System.currentTimeMillis(), modifiers,
          ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED);
    }
    // Runs after both branches, unlike SpecialKey, where arrow keys skip it.
    vk.resetToggles();
    return event;
  }

  @Override
  public void recompute(int shiftDown) {
    button.setText(new String(new char[]{getChar(shiftDown)}));
  }

  @Override
  public Character getChar(int shiftDown) {
    // The Caps Lock key sets this same bit, so it upper-cases as well.
    final boolean isShift = (shiftDown & KeyEvent.SHIFT_DOWN_MASK) > 0;
    if (isShift) {
      return Character.toUpperCase(this.getValue());
    } else {
      return this.getValue();
    }
  }
}
