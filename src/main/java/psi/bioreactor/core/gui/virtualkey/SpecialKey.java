package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Key with a text label that sends a fixed key code, e.g. Enter or the arrow keys.
 */
public class SpecialKey extends VirtualKey {
  public SpecialKey(String label, int keyCode) {
    super(label, keyCode);
    // Labels are drawn at 0.8 of the key font, e.g. 17 × 0.8 = 13.6 points.
    setFontSize(.8f);
  }

  public SpecialKey(String label, int keyCode, int cols) {
    super(label, keyCode);
    setFontSize(.8f);
    setCols(cols);
  }

  public SpecialKey(String label, int keyCode, int cols, float fontSize) {
    super(label, keyCode);
    setCols(cols);
    // The column width is set before the font size.
    setFontSize(fontSize);
  }

  @Override
  protected AbstractButton createButtonInt() {
    KeyStroke undo = KeyStroke.getKeyStroke(KeyEvent.VK_Z,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    button = new JButton(label);
    return button;
  }

  @Override
  public AWTEvent createEvent(VirtualKeyboard vk) {
    // Always a key press with no character. The current modifiers are sent, so combinations like
    // Ctrl+Home keep them.
    final AWTEvent event = new KeyEvent(vk, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), vk.modifiers,
        keyCode, KeyEvent.CHAR_UNDEFINED);
    // arrow keys keep the toggles so that e.g. Shift can be held for selection
    if (keyCode != KeyEvent.VK_LEFT && keyCode != KeyEvent.VK_RIGHT && keyCode != KeyEvent.VK_UP && keyCode != KeyEvent.VK_DOWN)
      vk.resetToggles();
    return event;
  }

  @Override
  public void recompute(int shiftDown) {
  }

  @Override
  public Character getChar(int shiftDown) {
    // Special keys have no character.
    return null;
  }
}
