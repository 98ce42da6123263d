package psi.bioreactor.core.gui.validators;

/**
 * Interface for listener that can be notified when value changes.
 */
public interface ChangeListener
{
  /**
   * Call-back that is called when change happens.
   *
   * @param newValue new value of the listened object
   */
  void changed(Object newValue);
}
