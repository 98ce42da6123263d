package psi.bioreactor.core.scripting;

/**
 * Gives an object a numeric id, separate from any string key.
 */
public interface IId {

	/**
	 * Returns numeric id for this object.
	 *
	 * @return id
	 */
	public int getId();
}
