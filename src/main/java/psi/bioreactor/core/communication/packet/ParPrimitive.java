/*
 * Abstract base for the fixed-size scalar values; it only forwards the type id.
 */
package psi.bioreactor.core.communication.packet;

public abstract class ParPrimitive extends ParBase {
	public ParPrimitive(int typeId) {
		super(typeId);
	}
}
