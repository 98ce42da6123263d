/*
 * A script phase that counts as a config phase, so stages may filter it out under either the
 * scripting or the config license check. A numeric script result is clamped to the range 1 to
 * 864000 seconds.
 */
package psi.bioreactor.core.protocol;

import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

@XmlRootElement(name=ScriptActionPeriodPhase.KEY)
public class ScriptActionPeriodPhase extends ScriptPhase
	{
	public static final String KEY = "script-acc-period";


	public ScriptActionPeriodPhase()
		{
		}

	public ScriptActionPeriodPhase(String source)
		{
		super(source);
		}

	@Override
	public String getKey()
		{
		return(KEY);
		}

	@Override
	public boolean isConfig()
		{
		return(true);
		}

	@Override
	public Object getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration)
		{
		Object val = super.getValue(expSys, acc, timeSec, duration);
		if(val instanceof Number)
			{
			// intValue truncates, so 2.7 becomes 2 and 0 becomes 1; non-numeric results pass
			// through unchanged.
			int v = ((Number)val).intValue();
			if(v < 1)
				val = 1;
			else if(v > 10*24*3600)
				val = 10*24*3600;
			else
				val = v;
			}
		return(val);
		}

	}
