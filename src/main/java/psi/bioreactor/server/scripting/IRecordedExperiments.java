/*
 * Lists stored experiments matching an ExperimentFilter and deletes one by its numeric ID,
 * returning a boolean result.
 */
package psi.bioreactor.server.scripting;

import java.util.Collection;

import psi.bioreactor.core.experiment.ExperimentFilter;

public interface IRecordedExperiments {

    Collection<? extends IRecordedExperiment> experiments(ExperimentFilter filter);

    boolean deleteExperiment(int expId);
}
