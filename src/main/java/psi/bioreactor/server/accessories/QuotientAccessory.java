/*
 * Derives a value by dividing the current value of one accessory by another's, for use as an
 * ordinary accessory. The unit (with a prefix), the format, the subsystem and the reporting period
 * come from the first accessory. Both update callbacks ignore their arguments and recompute from
 * the two current values. The result is NaN if either input is NaN or the divisor is zero;
 * otherwise it is clamped to min and max where those are set.
 */
package psi.bioreactor.server.accessories;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.DeviceSubSystem;

/**
 * An accessory that computes a quotient value from two other accessories,
 * records it and serves as a common accessory.
 */
public class QuotientAccessory extends ServerAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem>
{
	/**
	 * Prepended to the first accessory's unit, so a unit "mL" becomes "_div_mL".
	 */
	public static final String			UNIT_PEFIX	= "_div_";

	private ServerAccessoryBase<?, ?>	a1;
	private ServerAccessoryBase<?, ?>	a2;

	public QuotientAccessory(String key, String sysKey, String label, Color color, ServerAccessoryBase<?, ?> a1, ServerAccessoryBase<?, ?> a2)
	{
		// A NaN min or max means that bound is not applied in handleValue.
		this(key, sysKey, label, color, a1, a2, Double.NaN, Double.NaN);
	}

	public QuotientAccessory(String key, String sysKey, String label, Color color, ServerAccessoryBase<?, ?> a1, ServerAccessoryBase<?, ?> a2, double min, double max)
	{
		super(new ArtificialAccessoryBase(key, sysKey, label, color, UNIT_PEFIX + a1.getUnit(), a1.getFmtString(), min, max, EAccessoryType.OTHER),
				a1.getSubSystem());
		this.a1 = a1;
		this.a2 = a2;
	}
	
	@Override
	public boolean canDisclose()
	{
		if (a1 == null)
			return false;
		// Disclosure follows only the first accessory.
		return a1.canDisclose();
	}

	@Override
	public void initializeState(LiveExperimentSubSystem expSys)
	{
		super.initializeState(expSys);
		// The value stays NaN until both inputs have values.
		setReportingPeriod(a1.getReportingPeriod());
		setValue(Double.NaN);
	}

	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
	{
		return handleValue();
	}

	@Override
	public void handleValueUpdate(int actionTimeTenths)
	{
		handleValue();
	}

	private boolean handleValue()
	{
		double a1Val = a1.getValue();
		double a2Val = a2.getValue();
		boolean ret = true;
		if (!Double.isNaN(a1Val) && !Double.isNaN(a2Val))
		{
			// A zero divisor gives NaN rather than infinity; unlike the other branches, this one
			// leaves the error untouched.
			if (a2Val == 0.0)
				setValue(Double.NaN);
			else
			{
				setError(null);
				double quot = a1Val / a2Val;
				// Clamp the quotient to the configured range
				if (!Double.isNaN(getMax()) && quot > getMax())
					setValue(getMax());
				else if (!Double.isNaN(getMin()) && quot < getMin())
					setValue(getMin());
				else
					setValue(quot);
			}
		}
		else
		{
			setValue(Double.NaN);
			setError(null);
		}
		// ret is never changed, so this always returns true.
		return ret;
	}

	public static String createLabel(String desc)
	{
		return desc;
	}

	/**
	 * Plain names give "A / B". If either name is HTML, both are stripped and the whole label is
	 * wrapped once.
	 */
	public static String createLabel(IAccessory a1, IAccessory a2)
	{
		String a1Label = a1.getName();
		String a2Label = a2.getName();
		boolean hasHtml = false;
		if (AccessoryBase.isHtml(a1Label))
		{
			hasHtml = true;
			a1Label = AccessoryBase.removeHtml(a1Label);
		}
		if (AccessoryBase.isHtml(a2Label))
		{
			hasHtml = true;
			a2Label = AccessoryBase.removeHtml(a2Label);
		}
		String lbl = a1Label + " / " + a2Label;
		if (hasHtml)
			lbl = AccessoryBase.wrapToHtml(lbl);
		return lbl;
	}

	// Virtual accessory doesn't do any action.
	@Override
	public Boolean doAction(int upTimeSec)
	{
		return false;
	}

}
