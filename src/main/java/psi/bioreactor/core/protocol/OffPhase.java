/*
 * Off phase: its value and graph value are NaN, so it supplies no level. The key "off", the
 * display name "Off" and the config flag go to SimplePhase, from which it inherits effectiveMin
 * and effectiveMax.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

@XmlRootElement(name = OffPhase.KEY)
public class OffPhase extends SimplePhase {
	@SuppressWarnings("hiding")
	public static final String KEY = "off";

	public OffPhase() {
		this(false);
	}

	public OffPhase(boolean config) {
		super(KEY, "Off", config);
	}

	@Override
	public Double getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int durationSec) {
		return Double.NaN;
	}

	@Override
	public double getGraphValue(int timeSec, int durationSec) {
		return Double.NaN;
	}
}
