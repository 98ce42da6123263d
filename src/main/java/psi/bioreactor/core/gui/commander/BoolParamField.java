/*
 * Checkbox input for a boolean command parameter, whose value is the checkbox's selected state.
 */
package psi.bioreactor.core.gui.commander;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class BoolParamField implements IParamField<Boolean>
{
    private final String      key;
    private final JCheckBox   checkBox;

    public BoolParamField(String key)
    {
        this.key = key;
        this.checkBox = new JCheckBox();
    }

    @Override public String getKey()
    {
        return key;
    }

    @Override public Boolean getValue()
    {
        return checkBox.isSelected();
    }

    /**
     * A checkbox state is always a valid boolean, so this field never blocks sending.
     */
    @Override public boolean isCorrect()
    {
        return true;
    }

    @Override public void setValue(Boolean value)
    {
        checkBox.setSelected(value);
    }

    @Override public JComponent getField()
    {
        return checkBox;
    }
}
