package psi.bioreactor.core.scripting;

/**
 * Gives an object a display name and a string key.
 */
public interface IIdentificable {

	/**
	 * Returns object name.
	 * @return object name
	 */
	public String getName();


	/**
	 * Returns string key of the object.
	 * @return key
	 */
	public String getKey();
}
