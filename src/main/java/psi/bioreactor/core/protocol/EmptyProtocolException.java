/*
 * Checked exception for an empty protocol; NumericPhase.getGraphValue turns it into NaN.
 */
package psi.bioreactor.core.protocol;

public class EmptyProtocolException extends Exception {
	public EmptyProtocolException(String msg) {
		super(msg);
	}
}
