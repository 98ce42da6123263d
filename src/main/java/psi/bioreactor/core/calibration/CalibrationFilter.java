/*
 * Filters calibrations on the acc_key column, with an optional full-text filter.
 */
package psi.bioreactor.core.calibration;

import psi.bioreactor.core.common.CommonFilter;

public class CalibrationFilter extends CommonFilter {

    public CalibrationFilter() {
        this(null);
    }

    public CalibrationFilter(String fullTextFilter) {
        super("acc_key", fullTextFilter);
    }

}
