/*
 * Checks Regression.computeRegression on data taken from known formulas. The result lists
 * coefficients lowest power first, then the correlation r. The test also covers the rules that
 * rows without a y value are skipped, that too few points give an empty array, and that
 * provider.last(n) keeps only the last n rows. It ends with a linear AccessoryCalibration fit.
 */
package psi.bioreactor.core.regression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.calibration.AccessoryCalibration;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;

class RegressionTest {

    /**
     * Each x becomes a row {x, f(x)}, so the fit sees exact values of f.
     */
    private static RegressionDataProvider points(DoubleUnaryOperator f, double... xs) {
        double[][] rows = new double[xs.length][];
        for (int i = 0; i < xs.length; i++) {
            rows[i] = new double[]{xs[i], f.applyAsDouble(xs[i])};
        }
        return new RegressionArrayProvider(rows);
    }

    @Test
    void fitsEachTrendFunctionLowestPowerFirstThenCorrelation() {
        double[] xs = {1, 2, 3, 4, 5};
        assertArrayEquals(new double[]{1, 2, 1},
                Regression.computeRegression(ETrendFunction.LIN, points(x -> 1 + 2 * x, xs)), 1e-9);
        assertArrayEquals(new double[]{5, -1, -1},
                Regression.computeRegression(ETrendFunction.LIN, points(x -> 5 - x, xs)), 1e-9);
        assertArrayEquals(new double[]{1, -2, 3, 1},
                Regression.computeRegression(ETrendFunction.POLY2, points(x -> 1 - 2 * x + 3 * x * x, xs)), 1e-7);
        assertArrayEquals(new double[]{2, 0, -1, 0.5, 1},
                Regression.computeRegression(ETrendFunction.POLY3, points(x -> 2 - x * x + 0.5 * x * x * x, xs)), 1e-6);
        // y = B e^(Ax) gives [B, A, r]; y = A x^B gives [A, B, r]
        assertArrayEquals(new double[]{3, 0.5, 1},
                Regression.computeRegression(ETrendFunction.EXP, points(x -> 3 * Math.exp(0.5 * x), xs)), 1e-9);
        assertArrayEquals(new double[]{2, 1.5, 1},
                Regression.computeRegression(ETrendFunction.POW, points(x -> 2 * Math.pow(x, 1.5), xs)), 1e-9);

        // a noisy line: the correlation drops below 1
        double[] noisy = Regression.computeRegression(ETrendFunction.LIN,
                new RegressionArrayProvider(new double[][]{{0, 0}, {1, 1.5}, {2, 1.5}, {3, 3}}));
        // For (0,0),(1,1.5),(2,1.5),(3,3), both means are 1.5. Sxy is 4.5, Sxx is 5 and Syy is
        // 4.5, so r = 4.5/sqrt(22.5), about 0.949, which is within 0.05 of 0.9.
        assertEquals(0.9, noisy[2], 0.05);
    }

    @Test
    void skipsRowsWithoutValueAndNeedsTheMinimumPointCount() {
        double[][] rows = {{0, 1}, {1, Double.NaN}, {2, 5}};
        // The NaN row is dropped, leaving (0,1) and (2,5). These give intercept 1, slope 2 and r
        // 1. The same two points are too few for POLY2, and one point is too few for LIN; both
        // give an empty array.
        assertArrayEquals(new double[]{1, 2, 1},
                Regression.computeRegression(ETrendFunction.LIN, new RegressionArrayProvider(rows)), 1e-9);
        assertEquals(0, Regression.computeRegression(ETrendFunction.POLY2, new RegressionArrayProvider(rows)).length);
        assertEquals(0, Regression.computeRegression(ETrendFunction.LIN,
                new RegressionArrayProvider(new double[][]{{1, 1}})).length);
    }

    @Test
    void lastServesOnlyTheLastRows() {
        double[][] rows = {{0, 100}, {1, 50}, {2, 1}, {3, 2}, {4, 3}};
        RegressionDataProvider provider = new RegressionArrayProvider(rows);
        // last(3) keeps (2,1),(3,2),(4,3), which lie on y = x - 1 and give [-1, 1, 1]. Without it,
        // the rows with 100 and 50 would pull the line away.
        assertArrayEquals(new double[]{-1, 1, 1},
                Regression.computeRegression(ETrendFunction.LIN, provider.last(3)), 1e-9);
    }

    @Test
    void calibrationFitsItsPoints() {
        AccessoryCalibration<?> calib = new AccessoryCalibration<>() {
            {
                // The instance initializer sets funcType inside the anonymous subclass.
                funcType = ECalibFunction.LIN;
            }
        };
        calib.addPoint(1, 12);
        calib.addPoint(2, 14);
        calib.addPoint(4, 18);
        // (1,12),(2,14),(4,18) lie on y = 10 + 2x, giving constants [10, 2]. A raw 10 then
        // calibrates to 10 + 2*10 = 30.
        assertArrayEquals(new double[]{10, 2}, calib.computeConstants(), 1e-9);
        assertEquals(1, calib.getCorrelation(), 1e-9);
        assertEquals(30, calib.calibrateRawValue(10), 1e-9);
    }
}
