package psi.bioreactor.core.scripting.calibration;

import java.util.Arrays;

public class Calibrator {

    private final ECalibFunction funcType;
    private double funcConsts[];

    public Calibrator(ECalibFunction funcType, double[] funcConsts) {
        this(funcType, funcConsts, false);
    }

    /**
     * Constructor of calibrator. If
     * {@code reverse} is set to {@code true}, then input constants are reversed.
     *
     * @param funcType calibration function type
     * @param funcConsts constants that describe calculation itself
     * function, e.g: slope of linear calibration, coefficients of polynomial
     * calibration, etc.)
     * @param reverse whether to reverse constants
     */
    public Calibrator(ECalibFunction funcType, double[] funcConsts, boolean reverse) {
        this.funcType = funcType;

        // A null array leaves funcConsts null. Then calibrate works only for NONE, because the
        // other types index into funcConsts.
        if (funcConsts != null) {
            if (reverse) {
                // reverse already builds a new array, so no clone is needed. For example, {1, 2,
                // 3} becomes {3, 2, 1}.
                this.funcConsts = reverse(funcConsts);
            } else {
                // Cloned so that later changes to the caller's array cannot alter this
                // calibration.
                this.funcConsts = funcConsts.clone();
            }
        }
    }

    /**
     * Calibrates raw real value to semi-final sensor value
     *
     * @param val Raw value
     *
     * @return calibrated value
     */
    public double calibrate(final double val) {
        // NaN returns before the switch, so even TEMP_O2 yields NaN instead of throwing.
        if (Double.isNaN(val)) {
            return Double.NaN;
        }

        double ret;

        switch (funcType) {
            case LIN_O2:
                // Constants are {C, B, A}. For example, C=100, B=10, A=2 and val=6 give
                // 100*(6-2)/(10-2) = 50.
                ret = (funcConsts[0] * (val - funcConsts[2])) / (funcConsts[1] - funcConsts[2]);
                break;
            case TEMP_O2:
                throw new UnsupportedOperationException("Not implemented for " + funcType.name());
            case LIN:
                // Constants are lowest order first, with funcConsts[0] as the intercept. For
                // example, {1, 2} with val 3 gives 7.
                ret = funcConsts[0] + (val * funcConsts[1]);
                break;
            case POLY2:
                ret = funcConsts[0] + (val * funcConsts[1]) + (val * val * funcConsts[2]);
                break;
            case POLY3:
                ret = funcConsts[0] + (val * funcConsts[1]) + (val * val * funcConsts[2]) + (val * val * val * funcConsts[3]);
                break;
            case EXP:
                ret = funcConsts[0] * Math.exp(funcConsts[1] * val);
                break;
            case POW:
                ret = funcConsts[0] * Math.pow(val, funcConsts[1]);
                break;
            case NONE:
            default:
                ret = val;
                break;
        }
        return ret;
    }

    /**
     * Gets function type
     *
     * @return function type
     */
    public ECalibFunction getFuncType() {
        return funcType;
    }

    public double[] funcConsts() {
        if (funcConsts == null) {
            return null;
        }
        // Returns a copy so callers cannot alter the stored constants.
        return funcConsts.clone();
    }

    private static double[] reverse(double[] orig) {
        if (orig == null) {
            return null;
        }

        double[] d = new double[orig.length];
        for (int i = 0; i < orig.length; i++) {
            d[i] = orig[orig.length - i - 1];
        }
        return d;
    }

    public double[] funcConstsReversed() {
        return reverse(funcConsts);
    }

    /**
     * Null-safe. Two nulls are equal, one null is unequal, otherwise compares type and constants
     * element by element.
     */
    public static boolean equals(Calibrator curCalib, Calibrator newCalib) {
        if (curCalib == newCalib) {
            return true;
        }

        if (curCalib == null && newCalib != null) {
            return false;
        }
        if (curCalib != null && newCalib == null) {
            return false;
        }

        return (curCalib.funcType == newCalib.funcType)
                && Arrays.equals(curCalib.funcConsts, newCalib.funcConsts);
    }
}
