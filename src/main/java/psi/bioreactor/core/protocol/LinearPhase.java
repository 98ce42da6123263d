/*
 * Value ramps in a straight line from start to end across the phase duration. Both ends are public
 * XML elements and travel as the "start" and "end" keys beside the bound flag. The effective range
 * takes them in either order, so a falling ramp works too.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

@XmlRootElement(name = LinearPhase.KEY)
public class LinearPhase extends NumericPhase<Double> {
	@SuppressWarnings("hiding")
	public static final String KEY = "lin";

	@XmlElement
	public double start;
	@XmlElement
	public double end;

	public LinearPhase() {
		start = 20;
		end = 50;
	} // used by jaxb

	public LinearPhase(Value scalar) {
		start = scalar.getValue();
		// A NaN source value leaves start as NaN and sets end to 0; otherwise the ramp starts flat
		// at that value.
		if (Double.isNaN(start))
			end = 0;
		else
			end = start;
	}

	@Override
	public void deserialize(ParBase o) {
		super.deserialize(o);
		final ParBase startObj = o.get("start");
		// An absent "start" key gives NaN, which makes every getValue result NaN.
		if (startObj != null)
			start = startObj.getDouble();
		else
			start = Double.NaN;
		end = o.get("end").getDouble();
	}

	@Override
	public ParBase serialize() {
		final ParMap.Builder bld = new ParMap.Builder();
		// Calls serializeInt directly instead of overriding it, so the map holds bound, start and
		// end.
		super.serializeInt(bld);
		bld.put("start", start);
		bld.put("end", end);
		return bld.getMap();
	}

	@Override
	public Double getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int durationSec) {
		// Example: start 20, end 50, timeSec 30 and durationSec 60 give 20 + 30*30/60 = 35.
		return start + (end - start) * timeSec / durationSec;
	}

	@Override
	public String getKey() {return KEY;}

	@Override
	public String getName() {return "Linear";}

	@Override
	public String getDescription() {
		final MyDecimalFormatter fmt = new MyDecimalFormatter("0.####");
		return getName() + ":" + fmt.format(start) + "-" + fmt.format(end);
	}

	@Override
	public void copyFrom(AbstractPhase<?> jaxb) {
		final LinearPhase lin = (LinearPhase) jaxb;
		start = lin.start;
		end = lin.end;
	}

	@Override
	public double effectiveMin() {
		return Math.min(start, end);
	}

	@Override
	public double effectiveMax() {
		return Math.max(start, end);
	}
}
