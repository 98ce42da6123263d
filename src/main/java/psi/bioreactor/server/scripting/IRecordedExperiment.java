/*
 * An experiment from the records that can also be deleted, with failure signalled by any
 * exception.
 */
package psi.bioreactor.server.scripting;

import psi.bioreactor.core.scripting.experiment.IExperiment;

public interface IRecordedExperiment extends IExperiment {

    void delete() throws Exception;
}
