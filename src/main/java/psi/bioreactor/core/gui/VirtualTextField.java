package psi.bioreactor.core.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

import psi.bioreactor.core.gui.virtualkey.VirtualKeyboard;

/**
 * Text field that shows the virtual keyboard when it gains focus, if the keyboard is in use
 * (VirtualKeyboard.isDefaultVisible). The keys the keyboard posts go to this focused field.
 */
public class VirtualTextField extends JTextField {

    public VirtualTextField() {
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (VirtualKeyboard.isDefaultVisible()) {
                    VirtualKeyboard.createInstance(null);
                    VirtualKeyboard keyboard = VirtualKeyboard.getInstance();
                    keyboard.setVkLocation();
                    if (!keyboard.isVisible()) {
                        keyboard.setVisible(true);
                    }
                }
            }
        });
    }
}
