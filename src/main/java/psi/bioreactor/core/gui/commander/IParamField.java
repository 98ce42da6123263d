/*
 * Typed input widget for one parameter; isCorrect reports whether its entry is valid.
 */
package psi.bioreactor.core.gui.commander;

import javax.swing.JComponent;

public interface IParamField<T>
{
    JComponent getField();
    String getKey();
    T getValue();
    void setValue(T value);
    boolean isCorrect();
}
