/*
 * Represents one accessory's repeating program: an ordered list of ProtocolStage objects plus an
 * ExpProtoAccessory that carries the key, the unit and the binding to the real device.
 * evaluatePhaseValue turns an experiment time into a position inside the cycle, picks the stage
 * covering it, asks that stage for its value and returns the result in a CycleEval. The stages
 * list serves as its own lock, the methods here that read or change it synchronize on it, and
 * stagesLock exposes it to callers. Packets go through serialize and deserialize, and XML goes
 * through JAXB, where the key must be set before setJaxbUnit runs.
 */
package psi.bioreactor.core.protocol;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.experiment.ExpProtoAccessory;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.scripting.protocol.ICycle;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="accessory")
@XmlType(propOrder={"key", "jaxbUnit", "stages"})
public class ProtocolCycle implements ICycle, PacketSerializable 
{
    public static final String JAXB_NAME="accessory";

    public static final int RESET_TIME=0;
    public static final int RESTART_TIME=1;
    public static final int KEEP_TIME=2;

    // Result of evaluatePhaseValue: the stage's value and where the cycle time fell.
    public static class CycleEval
    {
        public final Object val;
        /**
         * Seconds from the start of the cycle to the start of the chosen stage.
         */
        public final int startStageTimeSec;
        /**
         * Seconds elapsed inside that stage.
         */
        public final int inStageTimeSec;
        /**
         * Zero-based position of the stage in the list.
         */
        public final int stageIdx;

        CycleEval(Object v, int ss, int is, int idx)
        {
            this.val=v;
            this.startStageTimeSec=ss;
            this.inStageTimeSec=is;
            this.stageIdx=idx;
        }
    }

    // Cycle shift in seconds. When positive, cycle time counts from this experiment time instead
    // of zero, and serialize writes it only when positive.
    @XmlAttribute(name="shift")
    private int hardUpdateTimeSec;
    @XmlElement(name="stage")
    private final List<ProtocolStage> stages;

    // Null after construction without an accessory, until JAXB calls setKey or setJaxbUnit.
    private ExpProtoAccessory accessory;
    // Last numeric value from an evaluation that was not a check; null until then.
    private Number lastValue;
    // Raw key from XML, kept so getKey and setJaxbUnit work whether or not the accessory exists
    // yet.
    private String auxKey; // for JAXB

    public ProtocolCycle()
    {
        this((IAccessory) null);
    }

    public ProtocolCycle(String key)
    {
        this(new ExpProtoAccessory(key, null));
    }

    // An ExpProtoAccessory is used as given and is therefore shared with the caller; any other
    // accessory is wrapped in a new one.
    public ProtocolCycle(IAccessory c)
    {
        if(c instanceof ExpProtoAccessory)
            accessory=(ExpProtoAccessory) c;
        else if(c!=null)
        {
            accessory=new ExpProtoAccessory(c);
        }

        stages=new ArrayList<>(5);
    }
    
    @Override
    public String getKey()
    {
        if(accessory==null)
            return auxKey;
        return accessory.getKey();
    }


    // Unless an accessory already exists, splits the combined key with AccessoryBase into
    // accessory and system parts to create one. The raw key is stored either way.
    @XmlAttribute(name="key")
    private void setKey(String key)
    {
        if(accessory==null)
        {
            String accKey=AccessoryBase.getAccKey(key);
            String sysKey=AccessoryBase.getSysKey(key);
            accessory=new ExpProtoAccessory(accKey, sysKey);
        }
        auxKey=key;
    }
    
    @Override
    public String getName()
    {
        return accessory.getName();
    }

    @Override
    public ExpProtoAccessory getAccessory()
    {
        return this.accessory;
    }

    @XmlAttribute(name="unit")
    private String getJaxbUnit()
    {
        return accessory.getUnit();
    }

    // Builds the accessory from auxKey when setKey has not done so, so auxKey must already hold
    // the key.
    protected void setJaxbUnit(String unit)
    {
        if(accessory==null)
        {
            String accKey=AccessoryBase.getAccKey(auxKey);
            String sysKey=AccessoryBase.getSysKey(auxKey);
            accessory=new ExpProtoAccessory(accKey, sysKey);
        }
        accessory.setLoadedUnit(unit);
    }

    @Override
    public ParBase serialize()
    {
        // Accessory fields go into the same map as "stages". Because deserialize resets the shift
        // to 0 when "update-time" is absent, a zero shift still round-trips.
        ParMap.Builder b=new ParMap.Builder();

        accessory.serializeInt(b);

        synchronized(stages)
        {
            b.put("stages", new ParSequence(stages));
        }

        if(hardUpdateTimeSec>0)
            b.put("update-time", hardUpdateTimeSec);

        return b.getMap();
    }

    // Stages that deserialize as empty are dropped, so the list can be shorter than the packet's
    // array. The shift is reset before reading, so a missing "update-time" means no shift.
    @Override
    public void deserialize(ParBase pac)
    {
        // deserialize accessory info
        accessory.deserialize(pac);
        
        // stages
        synchronized(stages)
        {
            this.stages.clear();
            ParBase p=pac.get("stages");
            // fall back to the "phases" key
            if(p==null)
                p=pac.get("phases");
            for(ParBase o:p.getArray())
            {
                ProtocolStage stage=new ProtocolStage();
                stage.deserialize(o);
                if(!stage.isEmpty())
                    this.stages.add(stage);
            }
        }

        // update time
        hardUpdateTimeSec=0;
        ParBase pb=pac.get("update-time");
        if(pb!=null)
            hardUpdateTimeSec=pb.getInt();

    }

    // On the client side, the real accessory first takes the protocol accessory's controlled-by
    // setting, and the binding itself is then delegated. Without a protocol accessory, nothing is
    // bound and true is returned.
    public boolean bind(IAccessory acc, boolean server)
    {
        if(this.accessory!=null)
        {
            if(!server)
            {
                acc.setControlledBy(this.accessory.getControlledBy(), true);
            }
            return accessory.bind(acc);
        }
        return true;
    }

    @Override
    public Color getGraphColor()
    {
        return accessory.getGraphColor();
    }
    
    public void removeAllStages()
    {
        synchronized(stages)
        {
            stages.clear();
        }
    }

    public void offAllStages()
    {
        synchronized(stages)
        {
            for(ProtocolStage phase:stages)
            {
                phase.off();
            }
        }
    }

    public void addStage(ProtocolStage stage)
    {
        synchronized(stages)
        {
            this.stages.add(stage);
        }
    }

    public void addAllStages(Collection<ProtocolStage> stages)
    {
        synchronized(this.stages)
        {
            this.stages.addAll(stages);
        }
    }

    // Wraps the index around the list: with 3 stages, idx 4 gives stage 1 and idx -1 gives stage 2
    // (-1 % 3 is -1, plus 3). An empty list makes the modulo throw ArithmeticException.
    @Override
    public ProtocolStage getStage(int idx)
    {
        synchronized(stages)
        {
            int i=idx%stages.size();
            if(i<0)
                i=stages.size()+i;
            return stages.get(i);
        }
    }

    // Callers iterating stages() should hold this monitor, the same one this class uses for the
    // list.
    @Override
    public final Object stagesLock()
    {
        return stages;
    }

    // Live list, not a copy.
    @Override
    public Collection<ProtocolStage> stages()
    {
        return this.stages;
    }


    // Sums the stage durations from a snapshot, maps expTimeSec into the cycle, and walks the
    // cumulative durations to the first stage ending after that point. Example with durations 60,
    // 120 and 30 (total 210), shift 300 and expTimeSec 250: (250-300) % 210 is -50, corrected to
    // 160. The cumulative sums 60 then 180 pick stage 1, with start 60 and in-stage 100. An
    // unbound accessory is looked up in the experiment group by key and bound as server.
    public CycleEval evaluatePhaseValue(ILiveExperiment expSys, int expTimeSec, boolean checkingOnly) throws EmptyProtocolException
    {
        int cycleTimeSec;
        int cycleDurationSec=0;
        List<ProtocolStage> snapshot;

        synchronized(stages)
        {
            snapshot=new ArrayList<>(stages);
            for(ProtocolStage stage : snapshot)
            {
                cycleDurationSec+=stage.getDuration();
            }
        }

        String accKey=getKey();
        
        if(cycleDurationSec==0) 
            throw new EmptyProtocolException(accKey);

        int sumStageDurationSec=0;

        if(hardUpdateTimeSec>0)
        {
            cycleTimeSec=(expTimeSec-hardUpdateTimeSec) % cycleDurationSec;
            // Java's % keeps the sign of the dividend, so times before the shift need this
            // correction to land in 0 to duration-1.
            if(cycleTimeSec<0) cycleTimeSec+=cycleDurationSec;
        }
        else
            cycleTimeSec=expTimeSec % cycleDurationSec;
        
        ExpProtoAccessory expAcc=getAccessory();
        IAccessory acc=expAcc.getRealAccessory();
        if(acc==null)
        {
            acc=expSys.getGroup().getAccessory(accKey);
            bind(acc, true);
        }

        ProtocolStage ph=null;
        int phaseIdx=0;
        synchronized(stages)
        {
            for(ProtocolStage stage : snapshot)
            {
                sumStageDurationSec+=stage.getDuration();
                if(cycleTimeSec<sumStageDurationSec)
                {
                    ph=stage;
                    break;
                }
                phaseIdx++;
            }
        }
        
        // Duration is summed again over the same snapshot of stages taken in the first pass.
        if(ph==null)
            throw new EmptyProtocolException(accKey);
        
        int startStageTimeSec=sumStageDurationSec-ph.getDuration();
        int inStageTimeSec=cycleTimeSec-startStageTimeSec;

        Object val=ph.getValue(expSys, acc, inStageTimeSec);
        
        // Runs that only check leave lastValue, the graph value, untouched.
        if(!checkingOnly && val instanceof Number)
            lastValue=(Number) val;
        
        return new CycleEval(val, startStageTimeSec, inStageTimeSec, phaseIdx);
    }


    public Number getLastGraphValue()
    {
        return lastValue;
    }
    
    @Override
    public boolean isEmpty()
    {
        synchronized(stages)
        {
            return stages.isEmpty();
        }
    }

    /**
     * returns true if all stages are off
     */
    @Override
    public boolean isIdle()
    {
        synchronized(stages)
        {
            // An empty cycle counts as idle.
            if(stages.isEmpty())
                return true;
            for(ProtocolStage phase : stages)
            {
                if(!(phase.getCurrentPhaseType() instanceof OffPhase))
                    return false;
            }
            return true;
        }
    }

    /**
     * returns true if any stage is a config stage
     */
    @Override
    public boolean isConfig()
    {
        synchronized(stages)
        {
            // An empty cycle is never a config cycle.
            if(stages.isEmpty())
                return false;
            for(ProtocolStage phase : stages)
            {
                if(phase.getCurrentPhaseType().isConfig())
                    return true;
            }
            return false;
        }
    }

    // Appends each stage's description in brackets, joined by "+", e.g. "[a]+[b]". A null sb is
    // allocated on demand, and an empty cycle appends "<Empty>".
    public StringBuilder buildDescription(StringBuilder sb)
    {
        synchronized(stages)
        {
            if(stages.isEmpty())
            {
                if(sb==null)
                    sb=new StringBuilder();
                sb.append("<Empty>");
                return sb;
            }
            boolean first=true;
            for(ProtocolStage phase : stages)
            {
                AbstractPhase<?> phType=phase.getCurrentPhaseType();
                if(sb==null)
                    sb=new StringBuilder();
                if(!first)
                    sb.append("+");
                else
                    first=false;

                sb.append("[").append(phType.getDescription()).append("]");
            }
            return sb;
        }
    }
    
    @Override
    public String toString()
    {
        return getKey();
    }

    public int getUpdateTimeSec()
    {
        return hardUpdateTimeSec;
    }

    public void setUpdateTimeSec(int v)
    {
        hardUpdateTimeSec=v;
    }

    // Copies the shift, then rebuilds the stages as new ProtocolStage objects bound to this
    // cycle's accessory. A stage that fails to copy is left out while the rest are kept, and the
    // first InvalidProtocolException is thrown after the loop.
    public void copyFrom(ProtocolCycle c) throws EmptyProtocolException, InvalidProtocolException
    {
        InvalidProtocolException ex=null;
        setUpdateTimeSec(c.getUpdateTimeSec());
        synchronized(stages)
        {
            stages.clear();
            for(ProtocolStage sourceStage: c.stages())
            {
                ProtocolStage ns=new ProtocolStage(getAccessory(), true);
                try 
                {
                    ns.copyFrom(sourceStage);
                    stages.add(ns);
                }
                catch(InvalidProtocolException e)
                {
                    if(ex==null)
                        ex=e;
                }
            }
        }
        if(ex!=null) 
            throw ex;
    }

    // Returns positive infinity for an empty cycle; otherwise the smallest stage effectiveMin.
    public double effectiveMin()
    {
        double min=Double.POSITIVE_INFINITY;
        synchronized(stages)
        {
            for(ProtocolStage stage : stages)
            {
                min=Math.min(min, stage.effectiveMin());
            }
        }
        return min;
    }

    // Returns negative infinity when empty; otherwise the largest stage effectiveMax.
    public double max()
    {
        double max=Double.NEGATIVE_INFINITY;
        synchronized(stages)
        {
            for(ProtocolStage stage : stages)
            {
                max=Math.max(max, stage.effectiveMax());
            }
        }
        return max;
    }

}
