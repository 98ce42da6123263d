/*
 * Outputs one fixed double for the whole phase, whatever the time, experiment or accessory. The
 * number is set through setValue, copied from a Value at construction, read from the "value" key
 * on deserialize, or taken from another ConstantPhase in copyFrom. It is written back under the
 * same key beside NumericPhase's bound flag.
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

@XmlRootElement(name = ConstantPhase.KEY)
public class ConstantPhase extends NumericPhase<Double> {
	@SuppressWarnings("hiding")
	public static final String KEY = "cont";
	private double value;

	public ConstantPhase() {setValue(0.);} // used by jaxb

	public ConstantPhase(Value val) {
		// Copies the Value's current number once, so later changes to val do not reach this phase.
		setValue(val.getValue());
	}

	@Override
	public Double getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int durationSec) {
		return value;
	}

	@XmlElement
	public void setValue(double val) {value = val;}

	public double getValue() {
		return value;
	}

	@Override
	public String getKey() {return KEY;}

	@Override
	public String getName() {return "Constant";}
	
	@Override
	public String getDescription() {
		final MyDecimalFormatter fmt = new MyDecimalFormatter("0.####");
		return getName() + ":" + fmt.format(value);
	}
	
	@Override
	public void deserialize(ParBase o) {
		super.deserialize(o);
		setValue(o.get("value").getDouble());
	}
	
	@Override
	protected void serializeInt(ParMap.Builder bld) {
		super.serializeInt(bld);
		bld.put("value",value);
	}

	@Override
	public void copyFrom(AbstractPhase<?> jaxb) {
		setValue(((ConstantPhase) jaxb).getValue());
	}

	@Override
	public double effectiveMin() {return value;}

	@Override
	public double effectiveMax() {return value;}
}
