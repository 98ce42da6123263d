/*
 * Value is a fixed string, paired with a display name and a config flag. It travels as a
 * three-item sequence in the fixed order value, name, config flag, and deserialize reads the items
 * back by those same positions, so the two methods must change together. It has no numeric
 * meaning: graph value and effective range are NaN, and it is never bound or scripting.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

@XmlRootElement(name = NamedPhase.KEY)
public class NamedPhase extends AbstractPhase<String> {
	@SuppressWarnings("hiding")
	public static final String KEY = "named";

	private String name;
	@XmlElement(name = "value")
	private String value;
	private boolean isConfig;

	public NamedPhase() {
		// used by jaxb
	}

	public NamedPhase(String value, String name, boolean conf) {
		this.name = name;
		this.value = value;
		isConfig = conf;
	}

	@Override
	public void deserialize(ParBase o) {
		// A null or null-valued packet leaves all three fields as they were.
		if (o == null || o.isNull())
			return;
		value = o.getItem(0).getString();
		name = o.getItem(1).getString();
		isConfig = o.getItem(2).getBool();
	}

	@Override
	public ParBase serialize() {
		return ParSequence.newVA(value, name, isConfig());
	}

	@Override
	public String getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int durationSec) {
		return value;
	}

	@Override
	public double getGraphValue(int timeSec, int durationSec) {
		return Double.NaN;
	}

	@Override
	public String getKey() {return KEY;}

	@Override
	public String getName() {return name;}

	@Override
	public String getDescription() {return getName();}

	@Override
	public void setBound(boolean bound) {}

	@Override
	public boolean isBound() {return false;}

	@Override
	public boolean isConfig() {return isConfig;}

	@Override
	public boolean isScripting() {return false;}

	@Override
	public void copyFrom(AbstractPhase<?> jaxb) {
		// Copies name and value only; this phase keeps its own isConfig setting.
		final NamedPhase named = (NamedPhase) jaxb;
		name = named.name;
		value = named.value;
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
