package psi.bioreactor.core.regression;

import java.util.ArrayList;
import java.util.List;

/**
 * Least squares fits of the trend functions. The result holds the constants, lowest power first,
 * then the correlation: LIN [c0, c1, r] for y = c0 + c1*x, POLY2 [c0, c1, c2, R], POLY3 [c0, c1,
 * c2, c3, R], EXP [B, A, r] for y = B*e^(A*x) and POW [A, B, r] for y = A*x^B. EXP is fitted on ln
 * y and POW on ln x and ln y, so their rows with y (and for POW x) of 0 or less are not used, as
 * are rows with a NaN. Fewer usable rows than the function's minimum give an empty array, as does
 * a function that is no regression.
 */
public final class Regression {

    private Regression() {
    }

    public static double[] computeRegression(ETrendFunction f, RegressionDataProvider d) {
        boolean logX = f == ETrendFunction.POW;
        boolean logY = f == ETrendFunction.POW || f == ETrendFunction.EXP;
        int degree;
        switch (f) {
            case LIN:
            case EXP:
            case POW:
                degree = 1;
                break;
            case POLY2:
                degree = 2;
                break;
            case POLY3:
                degree = 3;
                break;
            default:
                return new double[0];
        }

        List<double[]> rows = new ArrayList<>();
        for (double[] row : d) {
            double x = logX ? Math.log(row[0]) : row[0];
            double y = logY ? Math.log(row[1]) : row[1];
            if (Double.isFinite(x) && Double.isFinite(y)) {
                rows.add(new double[]{x, y});
            }
        }
        if (rows.size() < f.getMinPoints()) {
            return new double[0];
        }

        double[] c = fitPolynomial(rows, degree);
        double[] ret = new double[degree + 2];
        System.arraycopy(c, 0, ret, 0, c.length);
        double r = correlation(rows, c);
        if (degree == 1 && c[1] < 0) {
            r = -r;
        }
        ret[degree + 1] = r;
        if (logY) {
            // The fit on ln y gives the logarithm of the factor (B of EXP, A of POW).
            ret[0] = Math.exp(c[0]);
        }
        return ret;
    }

    /**
     * Solves the normal equations of a polynomial fit by Gaussian elimination with partial
     * pivoting. Returns the coefficients, lowest power first.
     */
    private static double[] fitPolynomial(List<double[]> rows, int degree) {
        int n = degree + 1;
        double[][] a = new double[n][n + 1];
        for (double[] row : rows) {
            double[] powers = new double[2 * n - 1];
            powers[0] = 1;
            for (int i = 1; i < powers.length; i++) {
                powers[i] = powers[i - 1] * row[0];
            }
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    a[i][j] += powers[i + j];
                }
                a[i][n] += powers[i] * row[1];
            }
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int i = col + 1; i < n; i++) {
                if (Math.abs(a[i][col]) > Math.abs(a[pivot][col])) {
                    pivot = i;
                }
            }
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            for (int i = col + 1; i < n; i++) {
                double factor = a[i][col] / a[col][col];
                for (int j = col; j <= n; j++) {
                    a[i][j] -= factor * a[col][j];
                }
            }
        }
        double[] c = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double sum = a[i][n];
            for (int j = i + 1; j < n; j++) {
                sum -= a[i][j] * c[j];
            }
            c[i] = sum / a[i][i];
        }
        return c;
    }

    /**
     * The square root of the coefficient of determination of the fit; 1 when every y is the same
     * and the fit meets them all.
     */
    private static double correlation(List<double[]> rows, double[] c) {
        double mean = 0;
        for (double[] row : rows) {
            mean += row[1];
        }
        mean /= rows.size();
        double ssTot = 0;
        double ssRes = 0;
        for (double[] row : rows) {
            double fit = 0;
            for (int i = c.length - 1; i >= 0; i--) {
                fit = fit * row[0] + c[i];
            }
            ssRes += (row[1] - fit) * (row[1] - fit);
            ssTot += (row[1] - mean) * (row[1] - mean);
        }
        if (ssTot == 0) {
            return ssRes == 0 ? 1 : 0;
        }
        return Math.sqrt(Math.max(0, 1 - ssRes / ssTot));
    }
}
