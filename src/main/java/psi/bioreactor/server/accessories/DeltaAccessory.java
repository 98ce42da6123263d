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
 * An accessory that computes a delta value from two other accessories, records
 * it and serves as a common accessory.
 */
public class DeltaAccessory extends ServerAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem>
{
	private ServerAccessoryBase<?, ?>	a1;
	private ServerAccessoryBase<?, ?>	a2;

	/**
	 * a1 must not be null because its unit, format and subsystem are read here. a2 is only used
	 * when values are computed.
	 */
	public DeltaAccessory(String key, String sysKey, String label, Color color, ServerAccessoryBase<?, ?> a1, ServerAccessoryBase<?, ?> a2)
	{
		// The unit and format are taken from the first accessory
		super(new ArtificialAccessoryBase(key, sysKey, label, color, a1.getUnit(), a1.getFmtString(), Double.NaN, Double.NaN, EAccessoryType.OTHER),
				a1.getSubSystem());
		this.a1 = a1;
		this.a2 = a2;
	}

	
	@Override
	public boolean canDisclose()
	{
		if (a1 == null)
			return false;
		return a1.canDisclose();
	}

	@Override
	public void initializeState(LiveExperimentSubSystem expSys)
	{
		super.initializeState(expSys);
		// The reporting period follows the first accessory. The value stays NaN until both sources
		// have one.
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
		// The value is a1 - a2, or NaN if either side is NaN. Always reports a handled value.
		if (!Double.isNaN(a1Val) && !Double.isNaN(a2Val))
		{
			setValue(a1Val - a2Val);
		}
		else
			setValue(Double.NaN);
		return true;
	}

	public static String createLabel(String desc)
	{
		return "\u0394 " + desc;
	}

	public static String createLabel(IAccessory a1, IAccessory a2)
	{
		String a1l = a1.getName();
		String a2l = a2.getName();
		boolean hasHtml = false;
		if (AccessoryBase.isHtml(a1l))
		{
			hasHtml = true;
			a1l = AccessoryBase.removeHtml(a1l);
		}
		if (AccessoryBase.isHtml(a2l))
		{
			hasHtml = true;
			a2l = AccessoryBase.removeHtml(a2l);
		}
		// HTML tags are stripped from both names and the whole label is wrapped once, with the
		// entity &#916; standing for the delta sign.
		if (hasHtml)
			return AccessoryBase.wrapToHtml("&#916; " + a1l + " - " + a2l);
		return "\u0394 " + a1l + " - " + a2l;
	}

	// Virtual accessory doesn't do any action.
	@Override
	public Boolean doAction(int upTimeSec)
	{
		return false;
	}

}
