/*
 * Text-field input for a numeric parameter. The factories fix the number type and bounds, init
 * attaches a NumberValidator for those bounds to a ValidatedTextField, and validity and value are
 * read back from that field.
 */
package psi.bioreactor.core.gui.commander;

import javax.swing.JComponent;

import psi.bioreactor.core.config.UserConfig;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.validators.NumberValidator;

public class NumberParamField<T extends Number> implements IParamField<T>
{
    private final String              key;
    private ValidatedTextField        numField;

    public static NumberParamField<Double> createDouble(String key, double min, double max)
    {
        return new NumberParamField<>(key, min, max);
    }

    /**
     * CommanderPanelBase builds every integer parameter type with this factory, passing the type's
     * range as bounds.
     */
    public static NumberParamField<Long> createLong(String key, long min, long max)
    {
        return new NumberParamField<>(key, min, max);
    }

    public static NumberParamField<Integer> createInteger(String key, int min, int max)
    {
        return new NumberParamField<>(key, min, max);
    }

    /**
     * Key and bounds come from the user configuration entry.
     */
    public static<X extends Number> NumberParamField<X> createNumber(UserConfig<X> ucfg)
    {
        return new NumberParamField<>(ucfg.getKey(), ucfg.getMin(), ucfg.getMax());
    }

    private NumberParamField(String key, T min, T max)
    {
        this.key = key;
        init(min, max);
    }

    private void init(T min, T max)
    {
        numField = new ValidatedTextField();
        NumberValidator<T> validator = NumberValidator.createNumber(min, max);
        // When createNumber returns null, the field is left without a validator.
        if (validator != null)
        {
            numField.setValidator(validator);
        }
    }

    @Override public String getKey()
    {
        return key;
    }

    @Override public T getValue()
    {
        T val = (T)numField.getValue();
        return val;
    }

    @Override public boolean isCorrect()
    {
        return numField.isCorrect();
    }

    /**
     * Double values go through MyDecimalFormatter; other numbers use toString, e.g. 255 shows as
     * "255".
     */
    @Override public void setValue(T value)
    {
        MyDecimalFormatter fmt = new MyDecimalFormatter();
        if (value instanceof Double)
        {
            numField.setText(fmt.format(value));
        }
        else
        {
            numField.setText(value.toString());
        }
    }

    @Override public JComponent getField()
    {
        return numField;
    }
}
