package psi.bioreactor.core.gui.validators;

/**
 * Validator that rejects empty or blank input.
 */
public class NotEmptyValidator extends Validator {

  @Override
  public String validate(String s) {
    // Input made only of whitespace counts as empty and is rejected.
    if (s.trim().isEmpty())
      return "This field is mandatory. Please enter a value.";
    else return null;
  }

  @Override
  public String getInfoMsg() {
    return "";
  }
}
