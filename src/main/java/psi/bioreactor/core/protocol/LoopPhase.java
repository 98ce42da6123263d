/*
 * Stage that stores a duration in seconds and a list of child stages, with the list reachable
 * inside the package through phases(). Its serialization, value and phase-query methods return
 * null or false, or do nothing. Only the duration round-trips, through getDuration and
 * setDuration.
 */
package psi.bioreactor.core.protocol;

import java.io.IOException;
import java.util.List;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.scripting.protocol.IStage;

public class LoopPhase implements IStage {
	private int durationSec;

	private List<IStage> stages;

	@Override
	public ParBase serialize() {
		return null;
	}

	@Override
	public void deserialize(ParBase o) throws IOException {

	}

	@Override
	public int getDuration() {
		return durationSec;
	}

	@Override
	public void setDuration(int seconds) {
		durationSec = seconds;
	}

	@Override
	public Object getValue(ILiveExperiment liveExp, IAccessory acc, int inStageTimeSec) {
		return null;
	}

	/**
	 * Returns the stored list itself, so callers in the package see and change the same instance.
	 */
	List<IStage> phases() {
		return stages;
	}

	@Override
	public AbstractPhase<?> getCurrentPhaseType() {
		return null;
	}

	@Override
	public String getCurrentKey() {
		return null;
	}

	@Override
	public List<AbstractPhase<?>> phaseTypes() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void off() {

	}
}
