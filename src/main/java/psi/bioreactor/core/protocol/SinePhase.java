/*
 * Produces a sine setpoint whose minimum is elevation and whose maximum is elevation plus twice
 * amplitude, with period and phase offset in seconds. The min/max setters rewrite those two
 * fields, and serialize/deserialize move all four fields through a parameter map. getValue
 * evaluates the wave at a time, and getSamplePeriod chooses a sampling step. Both methods replace
 * a zero period with twice a duration and store it.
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

@XmlRootElement(name = SinePhase.KEY)
public class SinePhase extends NumericPhase<Double> {

    public final static String KEY = "sine";
    private final static int SAMPLES_PER_PERIOD = 32;
    protected double elevation;
    protected double amplitude;
    @XmlElement(name = "period")
    protected int periodSec = 3600;
    @XmlElement(name = "phase")
    protected int phaseSec = 0;

    /**
     * The default wave runs from 30 to 90.
     */
    public SinePhase() {
        amplitude = 30;
        elevation = amplitude;
    }

    /**
     * The scalar raises the minimum: a value of 10 gives a wave from 40 to 100, and NaN falls back
     * to 30 to 90.
     */
    public SinePhase(Value scalar) {
        amplitude = 30;
        if (!Double.isNaN(scalar.getValue())) {
            elevation = scalar.getValue() + amplitude;
        } else {
            elevation = amplitude;
        }
    }

    @Override
    public double effectiveMin() {
        return elevation;
    }

    /**
     * Moves the minimum but keeps the maximum: from 30..90, setMin(10) makes amplitude 40 and
     * elevation 10, still peaking at 90. Because setMax keeps the minimum, either setter order
     * yields the requested range.
     */
    @XmlElement(name = "minimum")
    public void setMin(double sineMin) {
        amplitude += (elevation - sineMin) / 2;
        elevation = sineMin;
    }

    public double getMin() {
        return effectiveMin();
    }

    @Override
    public double effectiveMax() {
        return 2 * amplitude + elevation;
    }

    /**
     * Keeps elevation, so the minimum stays where it was.
     */
    @XmlElement(name = "maximum")
    public void setMax(double sineMax) {
        amplitude = (sineMax - elevation) / 2;
    }

    public double getMax() {
        return effectiveMax();
    }

    public int getPeriod() {
        return periodSec;
    }

    public void setPeriod(int period) {
        this.periodSec = period;
    }

    public int getPhase() {
        return phaseSec;
    }

    public void setPhase(int phase) {
        this.phaseSec = phase;
    }

    @Override
    public void deserialize(ParBase par) {
        super.deserialize(par);
        elevation = par.get("yoffset").getDouble();
        amplitude = par.get("amplitude").getDouble();
        periodSec = par.get("period").getInt();
        phaseSec = par.get("phase").getInt();
    }

    @Override
    protected void serializeInt(ParMap.Builder bld) {
        super.serializeInt(bld);
        bld.put("yoffset", elevation);
        bld.put("amplitude", amplitude);
        bld.put("period", periodSec);
        bld.put("phase", phaseSec);
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return bld.getMap();
    }

    /**
     * The -π/2 shift puts the trough at phaseSec + timeSec = 0, so the wave starts at elevation.
     * With the defaults, timeSec 1800 gives the peak of 90.
     */
    @Override
    public Double getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) {
        if (periodSec == 0) {
            periodSec = 2 * duration; // FIXME zero may still happen
        }

        return (double) (amplitude * Math.sin((phaseSec + timeSec) / (double) periodSec * 2 * Math.PI - Math.PI / 2) + amplitude + elevation);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getName() {
        return "Sine";
    }

    @Override
    public String getDescription() {
        return getName();
    }

    /**
     * Aims for 32 samples per sine period over evalDurationSec. With period 3600 and 7200 seconds
     * to evaluate, 64 samples give a 112-second step. A sample count that truncates to zero yields
     * 32, and the result is never below 1.
     */
    public int getSamplePeriod(int evalDurationSec, int totalDurationSec, int stageDurationSec) {
        if (stageDurationSec == 0) {
            return 1;
        }

        if (periodSec == 0) {
            periodSec = 2 * stageDurationSec;
        }

        int samplesCount = (int) (((double) evalDurationSec / periodSec) * SAMPLES_PER_PERIOD);
        int samplesPeriod;
        if (samplesCount == 0) {
            samplesPeriod = SAMPLES_PER_PERIOD;
        } else {
            samplesPeriod = evalDurationSec / samplesCount;
        }
        if (samplesPeriod == 0) {
            samplesPeriod = 1;
        }
        return samplesPeriod;
    }

    /**
     * Copies all four wave fields, and a source that is not a SinePhase raises ClassCastException.
     */
    @Override
    public void copyFrom(AbstractPhase<?> source) {
        SinePhase sine = (SinePhase) source;
        periodSec = sine.periodSec;
        elevation = sine.elevation;
        amplitude = sine.amplitude;
        phaseSec = sine.phaseSec;
    }
}
