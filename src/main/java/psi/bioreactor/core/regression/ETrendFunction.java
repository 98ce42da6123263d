/*
 * Lists trend fits, each with its count of fitted constants, a formula string for display and a
 * minimum number of data points. isRegress is true only where at least one constant is fitted,
 * which excludes AVG and NONE.
 */
package psi.bioreactor.core.regression;

public enum ETrendFunction {

    LIN(2, computePolyFormula(2), 2),
    POLY2(3, computePolyFormula(3), 3),
    POLY3(4, computePolyFormula(4), 4),
    POW(2, "<html>Ax<sup>B</sup></html>", 3),
    EXP(3, "<html>y = B<i>e</i><sup>Ax</sup><html>", 3),
    AVG(0, "<html>y<sub>m</sub> = (y<sub>m-n</sub> + ... + y<sub>m-1</sub>)/n</html>", 1),
    NONE(0, "x", 0);

    private final int constCount;
    private final int minPoints;
    private final String formula;

    private ETrendFunction(int constCount, String formula, int minPoints) {
        this.constCount = constCount;
        this.minPoints = minPoints;
        this.formula = formula;
    }

    public int getConstsCount() {
        return constCount;
    }

    public String getFormula() {
        return formula;
    }

    public boolean isRegress() {
        return constCount > 0;
    }

    /**
     * Writes descending powers with letters from A: count 2 gives "Ax + B" and count 3 gives
     * "<html>Ax<sup>2</sup> + Bx + C</html>". The HTML wrapper is added only above count 2, where
     * superscripts appear.
     */
    private static String computePolyFormula(int count) {
        char c = 'A';
        StringBuilder fbld = new StringBuilder();
        if (count > 2) {
            fbld.append("<html>");
        }
        for (int i = count - 1; i >= 0; i--, c++) {
            fbld.append(c);
            if (i > 0) {
                fbld.append("x");
                if (i > 1) {
                    fbld.append("<sup>").append(i).append("</sup>");
                }
                fbld.append(" + ");
            }
        }
        if (count > 2) {
            fbld.append("</html>");
        }
        return fbld.toString();
    }

    public int getMinPoints() {
        return minPoints;
    }
}
