package psi.bioreactor.core.gui.validators;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import psi.bioreactor.core.gui.GUI;

/**
 * Abstract class for validators, descendants can test any input objects of descendant of javax.swing.JComponent class, when
 * validation fails, then an error background and border are applied on the JComponent. It also shows info message as a tool tip
 */
public abstract class Validator extends javax.swing.InputVerifier {

    /**
     * Null means the last validation passed; before any validation the state also counts as valid.
     */
    private String lastErr;
    private boolean initialized;
    private JComponent comp;
    private Color bgColor;
    private javax.swing.border.Border border;

    /**
     * The error border is built from the border and background captured on the first verify.
     */
    private javax.swing.border.Border border() {
        return isValid() ? border : GUI.createBorder(comp, border, GUI.getErrorColor(bgColor));
    }

    /**
     * This method is called from the superclass everytime an input comp has to be
     * verified.
     *
     * @param input JComponent that should be validated
     * @return true when is valid
     */
    @Override
    public boolean verify(JComponent input) {
        // The first verified component is stored with its original background and border, so one
        // instance serves one component. These are restored when input becomes valid again.
        if (!initialized) {
            comp = input;
            bgColor = input.getBackground();
            border = input.getBorder();
            input.setToolTipText(getMsg());
            initialized = true;
        }
        String text = null;
        // Components that are neither text fields nor combo boxes pass null to validate.
        if (input instanceof javax.swing.text.JTextComponent) {
            text = ((javax.swing.text.JTextComponent) input).getText();
        } else if (input instanceof javax.swing.JComboBox) {
            JComboBox combo = (JComboBox) input;
            text = combo.getSelectedItem() != null ? combo.getSelectedItem().toString() : null;
        }
        boolean oldValid = isValid();
        lastErr = validate(text);
        boolean newValid = isValid();
        // Colors, border and tooltip change only when validity flips. A new error text while still
        // invalid does not update the tooltip.
        if (oldValid != newValid) {
            input.setBackground(getBackground());
            input.setBorder(border());
            input.setToolTipText(getMsg());
        }
        return newValid;
    }

    /**
     * @return if validation is not failed
     */
    public final boolean isValid() {
        return lastErr == null;
    }

    /**
     * @return background color matching the current validation state
     */
    public Color getBackground() {
        return isValid() ? bgColor : GUI.getErrorColor(bgColor);
    }

    /**
     * Method for validating input text
     *
     * @param s Input text to be validated
     * @return error message, or null if everything is OK
     */
    public abstract String validate(String s);

    /**
     * Default returns the text unchanged; subclasses convert it.
     */
    public Object getValue(String s) {
        return s;
    }

    /**
     * Method to be overriden in descendants
     *
     * @return Message to be shown on tool tip
     */
    public abstract String getInfoMsg();

    /**
     * @return info message, when there was error, the error message is shown
     */
    public final String getMsg() {
        if (lastErr != null)
            return lastErr;
        else
            return getInfoMsg();
    }

    /**
     * Always lets the focus leave the component, even when the input is invalid.
     *
     * @param input the component losing focus
     * @return true every time.
     */
    @Override
    public final boolean shouldYieldFocus(JComponent input) {
        // Invalid input stays marked, but focus is never held in the field.
        return true;
    }
}
