/*
 * Exposes the lower and upper bound of a value range.
 */
package psi.bioreactor.core.scripting.accessories;

public interface IMinMax {

    double getMax();

    double getMin();

}
