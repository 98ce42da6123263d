package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;

import javax.swing.AbstractButton;

/**
 * Empty spacer in the keyboard layout; it has no button and sends no events.
 */
public class DummyKey extends VirtualKey {
  /**
   * Blank spacer: createButton returns null for it, so it only takes up columns.
   */
  public DummyKey() {
    super(' ');
    setCols(1);
  }

  /**
   * Width in columns, e.g. 1 for half of the default 2.
   */
  public DummyKey(int cols) {
    super(' ');
    setCols(cols);
  }

  @Override
  protected AbstractButton createButtonInt() {
    return null;
  }

  @Override
  public AWTEvent  createEvent(VirtualKeyboard vk) {
    return null;
  }

  @Override
  public void recompute(int shiftDown) {
  }

  @Override
  public Character getChar(int shiftDown) {
    return this.value;
  }
}
