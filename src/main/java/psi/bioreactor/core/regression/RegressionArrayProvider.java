/*
 * Serves rows of a two-dimensional array to regression code, with column 0 as x, skipping leading
 * and trailing rows whose x is NaN. NaN rows inside that span are kept. Iterators and last(n)
 * views walk from max(fromIdx, toIdx - n + 1) to toIdx, so the plain iterator covers the whole
 * trimmed span.
 */
package psi.bioreactor.core.regression;

import java.util.Iterator;

public class RegressionArrayProvider implements RegressionDataProvider {

    private final double[][] data;
    private final int fromIdx;
    private final int toIdx;

    /**
     * For rows whose x values are NaN, 1, 2, 3, NaN, fromIdx is 1 and toIdx is 3. If every x is
     * NaN, fromIdx becomes data.length and toIdx becomes -1, so iterators are empty and
     * getFromX/getToX throw ArrayIndexOutOfBoundsException.
     */
    public RegressionArrayProvider(double[][] data) {
        this.data = data;

        int i;
        for (i = 0; i < data.length && Double.isNaN(data[i][0]); i++) {
        }
        fromIdx = i;

        for (i = data.length - 1; i >= 0 && Double.isNaN(data[i][0]); i--) {
        }
        toIdx = i;
    }

    @Override
    public double getFromX() {
        return data[fromIdx][0];
    }

    @Override
    public double getToX() {
        return data[toIdx][0];
    }

    @Override
    public Iterator<double[]> iterator() {
        return new RegressionArrayIterator(toIdx - fromIdx + 1);
    }

    @Override
    public RegressionDataProvider last(int n) {
        return new RegressionArrayProviderWrapper(n);
    }

    /**
     * Walks the last n rows up to toIdx inclusive, never before fromIdx.
     */
    private class RegressionArrayIterator implements Iterator<double[]> {

        private int idx;

        public RegressionArrayIterator(int n) {
            idx = Math.max(fromIdx, toIdx - n + 1);
        }

        @Override
        public boolean hasNext() {
            return idx <= toIdx;
        }

        @Override
        public double[] next() {
            return data[idx++];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A last(n) view iterates only the tail rows but reports the parent's full x span.
     */
    private class RegressionArrayProviderWrapper implements RegressionDataProvider {

        private final int count;

        public RegressionArrayProviderWrapper(int n) {
            this.count = n;
        }

        @Override
        public Iterator<double[]> iterator() {
            return new RegressionArrayIterator(count);
        }

        @Override
        public double getFromX() {
            return RegressionArrayProvider.this.getFromX();
        }

        @Override
        public double getToX() {
            return RegressionArrayProvider.this.getToX();
        }

        @Override
        public RegressionDataProvider last(int n) {
            return new RegressionArrayProviderWrapper(n);
        }

    }

}
