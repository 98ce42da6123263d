/*
 * Wraps a ValidatedTextField as a string-valued parameter field under a fixed key. Value reads and
 * writes go straight to the field's text, and the correctness check is the text field's own.
 */
package psi.bioreactor.core.gui.commander;

import javax.swing.JComponent;

import psi.bioreactor.core.gui.ValidatedTextField;

/**
 * Parameter field for a string value.
 */
public class StringParamField implements IParamField<String> {
    /** Parameter key */
    private final String key;
    /** Text field */
    private final ValidatedTextField textField;

    /**
     * Initialize the field.
     * @param key Parameter key
     */
    public StringParamField(String key) {
        this.key = key;
        textField = new ValidatedTextField();
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        // The raw text is returned even when isCorrect() is false, so callers check isCorrect()
        // before using the value.
        return textField.getText();
    }

    @Override
    public boolean isCorrect() {
        return textField.isCorrect();
    }

    @Override
    public void setValue(String value) {
        textField.setText(value);
    }

    @Override
    public JComponent getField() {
        return textField;
    }
}
