/*
 * Base for phases whose value is a Number; it holds the shared bound flag. serialize builds a map
 * and calls serializeInt, which subclasses extend by adding their own keys after the bound entry.
 * deserialize reads "bound", and subclasses read their own keys after calling super.
 * XmlAccessType.NONE binds only members that carry explicit annotations.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class NumericPhase<T extends Number> extends AbstractPhase<T> {
	private boolean isBound;

	@Override
	public void deserialize(ParBase o) {
		final ParBase boundObj = o.get("bound");
		// A packet without "bound" sets the flag to false.
		isBound = boundObj==null?false:boundObj.getBool();
	}

	protected void serializeInt(ParMap.Builder bld) {
		bld.put("bound", isBound);
	}

	@Override
	public ParBase serialize() {
		final ParMap.Builder bld = new ParMap.Builder();
		serializeInt(bld);
		return bld.getMap();
	}

	@Override
	public double getGraphValue(int timeSec, int durationSec) {
		try {
			// Passes a null experiment and accessory, so a subclass's getValue must not need them
			// for graphing.
			return getValue(null, null, timeSec, durationSec).doubleValue();
		} catch (EmptyProtocolException e) {
			return Double.NaN;
		}
	}

	@Override
	public void setBound(boolean bound) {
		isBound = bound;
	}

	@Override
	public boolean isBound() {return isBound;}

	@Override
	public boolean isConfig() {return false;}

	@Override
	public boolean isScripting() {return false;}

	@Override
	public String toString() {
		return getKey();
	}
}
