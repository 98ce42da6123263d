/*
 * Base for scripted experiment controllers. The key and name are fixed at construction, the live
 * experiment is attached later through setExperiment, and the priority starts at 0. Subclasses
 * must implement checkPoint, while the initialize, start and finish hooks do nothing by default.
 */
package psi.bioreactor.server.scripting;

import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public abstract class ExperimentController implements IIdentificable {

    private String key;
    private String name;
    private ILiveExperiment exp;
    private int prio;

    public ExperimentController(String key, String name) {
        this.key = key;
        this.name = name;
        this.prio = 0;
    }

    public final void setExperiment(ILiveExperiment exp) {
        this.exp = exp;
    }

    public final ILiveExperiment getExperiment() {
        return exp;
    }

    @Override
    public final String getKey() {
        return key;
    }

    @Override
    public final String getName() {
        return name;
    }

    public void initialize() {}
    public abstract void checkPoint(int point);
    public void experimentFinished() {}
    public void experimentStarted() {}

    /**
     * setExperiment must be called first; with no experiment set, this throws
     * NullPointerException.
     */
    public final IGroup getGroup() {
        return exp.getGroup();
    }

    public final int getPriority() {
        return prio;
    }

    public final void setPriority(int prio) {
        this.prio = prio;
    }

}
