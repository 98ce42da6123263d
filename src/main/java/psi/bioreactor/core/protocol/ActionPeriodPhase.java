/*
 * Holds one integer period in seconds inside a Value with unit "sec" and bounds that default to
 * MIN_PERIOD and MAX_PERIOD, and reports itself as a configuration phase. Every value query
 * returns that period whatever the time, so effectiveMin and effectiveMax both equal it. The
 * period travels under the "value" key next to the "bound" flag that NumericPhase reads and
 * writes.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

@XmlRootElement(name = ActionPeriodPhase.KEY)
public class ActionPeriodPhase extends NumericPhase<Integer> {
	@SuppressWarnings("hiding")
	public static final String KEY = "acc-config";
	/**
	 * 24*60*60*10 = 864000 seconds.
	 */
	public static final int MAX_PERIOD = 24 * 60 * 60 * 10; // 10 days
	public static final int MIN_PERIOD = 1;
	public static final int DEF_PERIOD = 60;
	public final Value scalar;

	public ActionPeriodPhase() {
		this(DEF_PERIOD, MIN_PERIOD, MAX_PERIOD);
	}

	public ActionPeriodPhase(int period) {
		this(period, MIN_PERIOD, MAX_PERIOD);
	}

	public ActionPeriodPhase(int period, int min, int max) {
		this.scalar = new Value("sec", min, max);
		scalar.setValue(period);
	}

	@Override
	public Integer getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int durationSec) {
		// The cast drops any fractional part, so a stored 90.7 yields 90.
		return (int) scalar.getValue();
	}

	public int getPeriod() {
		return (int) scalar.getValue();
	}

	@XmlElement
	public void setPeriod(int val) {
		scalar.setValue(val);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public String getName() {
		return "On";
	}

	@Override
	public boolean isConfig() {
		return true;
	}

	@Override
	public String getDescription() {
		return getName() + ":" + scalar.getValue() + "s";
	}

	public int getMin() {
		return (int) scalar.getMin();
	}

	public int getMax() {
		return (int) scalar.getMax();
	}

	@Override
	public void deserialize(ParBase o) {
		super.deserialize(o);
		// super reads the bound flag first, then the period comes from the "value" key as an int.
		setPeriod(o.get("value").getInt());
	}

	@Override
	protected void serializeInt(ParMap.Builder bld) {
		super.serializeInt(bld);
		bld.put("value",getPeriod());
	}

	@Override
	public void copyFrom(AbstractPhase<?> jaxb) {
		// The cast means jaxb must be an ActionPeriodPhase, and any other phase type throws
		// ClassCastException.
		setPeriod(((ActionPeriodPhase) jaxb).getPeriod());
	}

	@Override
	public double effectiveMin() {
		return scalar.getValue();
	}

	@Override
	public double effectiveMax() {
		return scalar.getValue();
	}
}
