/*
 * A phase whose value is a two-element array of lower and upper bounds, with an optional unit and
 * a mode that picks what a graph plots. Its stored form uses min, max, unit and gmode entries, and
 * deserialize accepts each bound either as a plain number or as a structured Value.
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

@XmlRootElement(name=RangePhase.KEY)
public class RangePhase extends AbstractPhase<Double[]>
	{
	/**
	 * Also matched by ProtocolStage.createPhaseType and used as the XML root name.
	 */
	public static final String KEY = "range";

	/**
	 * Graph modes: plot the lower bound, plot the upper bound, or plot 1/0 for whether any bound
	 * is set.
	 */
	public static final int SHOW_LOWER = -1;
	public static final int SHOW_UPPER = 1;
	public static final int SHOW_ON_OFF = 0;

	@XmlElement
	public double lower;
	@XmlElement
	public double upper;
	public String unit;
	private int graphValueMode;

	public RangePhase()
		{
		// NaN marks an unset bound; with both bounds unset, the on/off graph shows 0.
		lower = Double.NaN;
		upper = Double.NaN;
		graphValueMode = SHOW_ON_OFF;
		}

	public RangePhase(double min, double max, String unit, int graphValueMode)
		{
		this.lower = min;
		this.upper = max;
		this.unit = unit;
		this.graphValueMode = graphValueMode;
		}


	@Override
	public void deserialize(ParBase par)
		{
		ParBase minObj = par.get("min");
		// type 8: a structured Value instead of a plain number
		if(minObj.isType(8))
			{
			Value minVal = new Value();
			minVal.deserialize(minObj);
			lower = minVal.getValue();
			// The unit comes from the min Value, but an explicit "unit" entry read below overrides
			// it.
			unit = minVal.getUserUnit();
			}
		else
			lower = minObj.getDouble();
		ParBase maxObj = par.get("max");
		if(maxObj.isType(8))
			{
			Value maxVal = new Value();
			maxVal.deserialize(maxObj);
			upper = maxVal.getValue();
			}
		else
			upper = maxObj.getDouble();
		ParBase unitObj = par.get("unit");
		if(unitObj != null)
			unit = unitObj.getString();
		// The "gmode" entry must be present, since its absence leaves nothing to call getInt on.
		graphValueMode = par.get("gmode").getInt();
		}

	@Override
	public ParBase serialize()
		{
		ParMap.Builder bld = new ParMap.Builder();
		bld.put("min", lower);
		bld.put("max", upper);
		bld.put("unit", unit);
		bld.put("gmode", graphValueMode);
		return(bld.getMap());
		}

	@Override
	public Double[] getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration)
		{ return(new Double[] {lower, upper}); }

	@Override
	public double getGraphValue(int timeSec, int duration)
		{
		switch(graphValueMode)
			{
			case SHOW_LOWER:
				return(lower);

			case SHOW_UPPER:
				return(upper);

			default:
				// Any mode other than lower or upper gives 1 once either bound is set; lower NaN
				// with upper 5 gives 1.
				return(Double.isNaN(lower) && Double.isNaN(upper) ? 0 : 1);
			}
		}

	@Override
	public String getKey()
		{ return(KEY); }

	@Override
	public String getName()
		{ return("Range"); }

	@Override
	public String getDescription()
		{
		MyDecimalFormatter fmt = new MyDecimalFormatter("0.####");
		return(getName() + ":" + fmt.format(lower) + '-' + fmt.format(upper));
		}

	@Override
	public void setBound(boolean bound)
		{/* on ne fait rien*/}

	@Override
	public boolean isBound()
		{ return (false); }

	@Override
	public boolean isConfig()
		{ return (false); }

	@Override
	public boolean isScripting()
		{ return (false); }

	public String getUserUnit()
		{ return(unit); }

	@Override
	public void copyFrom(AbstractPhase<?> other)
		{
		// Copies only the bounds, keeping this phase's unit and graph mode; the cast requires
		// other to be a RangePhase.
		RangePhase range = (RangePhase)other;
		lower = range.lower;
		upper = range.upper;
		}

	@Override
	public double effectiveMin()
		{
		return(lower);
		}

	@Override
	public double effectiveMax()
		{
		return(upper);
		}

	}
