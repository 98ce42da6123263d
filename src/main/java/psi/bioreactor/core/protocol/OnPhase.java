/*
 * On phase: its value and graph value are 1 at any time, matching the value 1 held by
 * ProtoConfig.ON. The key "on", the display name "On" and the config flag go to SimplePhase.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

@XmlRootElement(name = OnPhase.KEY)
public class OnPhase extends SimplePhase {
	@SuppressWarnings("hiding")
	public static final String KEY = "on";

	public OnPhase() {
		this(false);
	}

	public OnPhase(boolean config) {
		super(KEY, "On", config);
	}

	@Override
	public Double getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int durationSec) {
		return 1d;
	}

	@Override
	public double getGraphValue(int timeSec, int durationSec) {
		return 1;
	}
}
