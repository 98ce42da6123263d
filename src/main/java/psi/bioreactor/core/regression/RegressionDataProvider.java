/*
 * Supplies regression rows, their x span, and a view of the last n rows.
 */
package psi.bioreactor.core.regression;

public interface RegressionDataProvider extends Iterable<double[]> {

    double getFromX();

    double getToX();

    RegressionDataProvider last(int n);

}
