package psi.bioreactor.core.scripting.calibration;

import psi.bioreactor.core.regression.ETrendFunction;

public enum ECalibFunction {

    LIN(ETrendFunction.LIN, 2, ETrendFunction.LIN.getFormula()),
    POLY2(ETrendFunction.POLY2, 3, ETrendFunction.POLY2.getFormula()),
    POLY3(ETrendFunction.POLY3, 4, ETrendFunction.POLY3.getFormula()),
    POW(ETrendFunction.POW, 2, ETrendFunction.POW.getFormula()),
    EXP(ETrendFunction.EXP, 2, ETrendFunction.EXP.getFormula()),
    /**
     * Uses LIN as trend function but needs three constants, which calibrate reads as C, B, A.
     */
    LIN_O2(ETrendFunction.LIN, 3, "C(x - A)/(B - A)"),
    /**
     * Formula is HTML for display. Calibrator.calibrate throws UnsupportedOperationException for
     * this type.
     */
    TEMP_O2(ETrendFunction.LIN, 2, "<html>dr = A(t-T)(x-x<sub><small>0</small></sub>)"
            + " + B(t-T)<sup>2</sup>(x-x<sub><small>0</small></sub>)</html>"),
    NONE(ETrendFunction.NONE, 0, "x");
    /**
     * For each type calibrate implements, this equals the number of funcConsts indices it reads.
     * For example, POLY3 reads 4.
     */
    private final int constCount;
    private final String formula;
    private final ETrendFunction func;

    private ECalibFunction(ETrendFunction func, int constCount, String formula) {
        this.constCount = constCount;
        this.formula = formula;
        this.func = func;
    }

    /**
     * Gets trend function associated with this calibration function.
     *
     * @return trend function associated with this calibration function
     */
    public ETrendFunction getTrendFunction() {
        return func;
    }

    /**
     * Returns expected constants count
     *
     * @return expected constants count
     */
    public int getConstsCount() {
        return constCount;
    }

    /**
     * Gets formula string
     *
     * @return formula string
     */
    public String getFormula() {
        return formula;
    }
}
