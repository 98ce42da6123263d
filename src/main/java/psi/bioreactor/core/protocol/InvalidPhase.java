/*
 * Keeps only a display name and otherwise does nothing: it ignores incoming data, serializes to
 * null, and yields a null value with NaN graph value and range. It is never bound, config or
 * scripting. The name is its one piece of state, shown by getName and getDescription and carried
 * over by copyFrom.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

@XmlRootElement(name = InvalidPhase.KEY)
public class InvalidPhase extends AbstractPhase<Object> {
	@SuppressWarnings("hiding")
	public static final String KEY = "invalid";

	@XmlElement
	private String invalidName;

	public InvalidPhase() {
		// Without an explicit name, the key "invalid" also serves as the display name.
		this(KEY);
	}

	public InvalidPhase(String invalidName) {
		this.invalidName = invalidName;
	}

	@Override
	public void deserialize(ParBase o) {
	}

	@Override
	public ParBase serialize() {
		return null;
	}

	@Override
	public Object getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int durationSec) {
		return null;
	}

	@Override
	public double getGraphValue(int timeSec, int durationSec) {
		return Double.NaN;
	}

	@Override
	public String getKey() {return KEY;}

	@Override
	public String getName() {return invalidName;}

	@Override
	public String getDescription() {return getName();}

	@Override
	public void setBound(boolean bound) {}

	@Override
	public boolean isBound() {return false;}

	@Override
	public boolean isConfig() {return false;}

	@Override
	public boolean isScripting() {return false;}

	@Override
	public void copyFrom(AbstractPhase<?> jaxb) {
		invalidName = ((InvalidPhase) jaxb).invalidName;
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
