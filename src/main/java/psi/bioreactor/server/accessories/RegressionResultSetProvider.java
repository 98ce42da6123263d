/*
 * Adapts a JDBC ResultSet into the x/y pairs a regression reads: each row becomes {time, value}.
 * Every iterator created here walks the same cursor, so a second iterator carries on from where
 * the first one stopped rather than starting again.
 */
package psi.bioreactor.server.accessories;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import psi.bioreactor.core.regression.RegressionDataProvider;

public class RegressionResultSetProvider implements RegressionDataProvider {

    private ResultSet set;
    public RegressionResultSetProvider(ResultSet set) {
        this.set = set;
    }

    /**
     * The x range is not known in advance from a cursor, so both bounds are reported as NaN.
     */
    @Override
    public double getFromX() {
        return Double.NaN;
    }

    @Override
    public double getToX() {
        return Double.NaN;
    }

    @Override
    public Iterator<double[]> iterator() {
        return new RegressionResultSetIterator();
    }

    @Override
    public RegressionDataProvider last(int n) {
        throw new UnsupportedOperationException();
    }

    private class RegressionResultSetIterator implements Iterator<double[]> {
        /**
         * Set when hasNext() has already moved the cursor onto a row that next() has not yet
         * consumed. This stops a hasNext()/next() pair from skipping a row.
         */
        private boolean nx;
        @Override
        public boolean hasNext() {
            if (nx) {
                return true;
            }
            try {
                nx = set.next();
                return nx;
            } catch (SQLException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }

        @Override
        public double[] next() {
            try {
                // next() also works without a prior hasNext(): it advances the cursor itself and
                // returns null once no rows are left.
                if (nx || set.next()) {
                    nx = false;
                    double[] d = new double[2];
                    int x = set.getInt("time");
                    Number y = (Number)set.getObject("value");
                    d[0] = x;
                    // A SQL NULL in "value" becomes NaN, while "time" is read as an int.
                    d[1] = (y == null) ? Double.NaN: y.doubleValue();
                    return d;
                } else {
                    return null;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
