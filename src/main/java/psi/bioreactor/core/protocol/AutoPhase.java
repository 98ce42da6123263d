/*
 * Automatic phase with no numeric level: its value, graph value and effective range are all NaN,
 * so graphs and range checks get no number from it. The key, the display name "Automatic" and the
 * config flag pass to SimplePhase.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

@XmlRootElement(name = AutoPhase.KEY)
public class AutoPhase extends SimplePhase {
	@SuppressWarnings("hiding")
	public static final String KEY = "auto";

	public AutoPhase() {
		this(false);
	}

	public AutoPhase(boolean conf) {
		super(KEY, "Automatic", conf);
	}

	@Override
	public Double getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) {
		return Double.NaN;
	}

	@Override
	public double getGraphValue(int timeSec, int durationSec) {
		return Double.NaN;
	}

	@Override
	public double effectiveMin() {
		return Double.NaN;
	}

	@Override
	public double effectiveMax() {
		return Double.NaN;
	}
}
