/*
 * Exposes a list of calibration points to the regression code as a sequence of {x, y} pairs and
 * gives the x range from the first and last points.
 */
package psi.bioreactor.core.calibration;

import java.util.Iterator;
import java.util.List;

import psi.bioreactor.core.regression.RegressionDataProvider;
import psi.bioreactor.core.scripting.calibration.CalibPoint;

public class RegressionCalibPointsProvider implements RegressionDataProvider {

    /**
     * The list is held by reference, not copied, so later changes to it are seen by iterators
     * created afterwards.
     */
    private final List<CalibPoint> points;

    public RegressionCalibPointsProvider(List<CalibPoint> points) {
        this.points = points;
    }


    @Override
    public Iterator<double[]> iterator() {
        return new RegressionCalibPointsIterator();
    }

    @Override
    public double getFromX() {
        // Uses the first point in list order, not the smallest x, so the list must be non-empty.
        return points.get(0).x;
    }

    @Override
    public double getToX() {
        return points.get(points.size() - 1).x;
    }

    @Override
    public RegressionDataProvider last(int n) {
        // Taking a tail of the points is not supported for calibration data.
        throw new UnsupportedOperationException();
    }

    private class RegressionCalibPointsIterator implements Iterator<double[]> {
        final Iterator<CalibPoint> it = points.iterator();

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public double[] next() {
            CalibPoint point = it.next();
            // A new two-item array is built for each point, so callers may keep or change it.
            return new double[]{point.x, point.y};
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
