/*
 * A latching modifier key shown as a toggle button. Each click sets or clears its mask in the
 * keyboard's shared modifiers, then asks the keyboard to recompute, without producing a key event.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * Modifier key that toggles its mask in the keyboard's modifiers.
 */
public class ToggleKey extends VirtualKey {
  private final int mask;
	public ToggleKey(String label, int keyCode, int mask) {
		super(label, keyCode);
		setFontSize(.8f);
    this.mask = mask;
	}

	public ToggleKey(String label, int keyCode, int mask, int cols) {
    this(label, keyCode, mask);
		setCols(cols);
	}

	public ToggleKey(String label, int keyCode, int mask, int cols, float fontSize) {
		this(label, keyCode, mask);
		setCols(cols);
		setFontSize(fontSize);
	}

	@Override
	protected AbstractButton createButtonInt() {
		button = new JToggleButton(label);
		return button;
	}

  @Override
  public AWTEvent createEvent(VirtualKeyboard vk) {
    // The button's selection state decides. Deselecting either of two keys with the same mask,
    // such as Shift and Caps Lock, clears that bit.
    if (button.isSelected())
      vk.modifiers |= mask;
    else
      vk.modifiers &= ~mask;
    vk.recompute();
    // Returns null, like DummyKey, because a toggle only changes modifier state.
    return null;
  }

  @Override
  public void recompute(int shiftDown) {

  }

  @Override
  public Character getChar(int shiftDown) {
    return null;
  }

  public int getMask() {
    return mask;
  }
}
