/*
 * Computes a derived reading by adding up the current values of a set of other accessories on the
 * same device. Each value message or update recomputes the total from scratch, and settings such
 * as the reporting period and disclosure are taken from a member chosen by the set's iteration
 * order.
 */
package psi.bioreactor.server.accessories;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.DeviceSubSystem;

/**
 * Accessory, which aggregates values from other accessories in device by summing those values.
 */
public class SumAccessory extends ServerAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem> {

    /**
     * A HashSet, so adding the same accessory twice has no effect, and "first" elsewhere means
     * whichever member the set happens to yield first.
     */
    private Set<ServerAccessoryBase<?, ?>> list = new HashSet<>();
    
    public SumAccessory(String key, DeviceSubSystem sys, String label, Color color, String unit, String fmtString) {
        super(new ArtificialAccessoryBase(key, sys.getKey(), label, color, unit, fmtString, Double.NaN, Double.NaN, EAccessoryType.OTHER), sys);
    }
    
    public void addAccessories(Collection<? extends ServerAccessoryBase<?, ?>> accList) {
        list.addAll(accList);
    }
    
    @Override
    public void initializeState(LiveExperimentSubSystem expSys) {
        super.initializeState(expSys);
        // With no members, the reporting period is left as the base class set it. The value then
        // starts as NaN until the first recomputation.
        if (list.size() > 0) {
            setReportingPeriod(list.iterator().next().getReportingPeriod());
        }
        setValue(Double.NaN);
    }
    
    @Override
    public boolean canDisclose() {
        // An empty sum is never disclosed. Otherwise the answer comes from a single member only.
        if (list.size() == 0) return false;
        return list.iterator().next().canDisclose();
    }
    
    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // The incoming message is ignored, because the total depends only on the members' current
        // values.
        return handleValue();
    }
    
    @Override
    public void handleValueUpdate(int timeTenths) {
        handleValue();
    }   
                
        
    /**
     * Members that are raw measures, use a different unit or read NaN are skipped. NaN is kept
     * only if no member contributes. For example, members at 2.0, NaN and 3.5 give 5.5, and all
     * NaN gives NaN.
     */
    private boolean handleValue() {
        double val = Double.NaN;
        if (list != null) {
            for (ServerAccessoryBase<?, ?> acc : list) {
                if (!acc.isRawMeasure() && acc.getUnit().equals(getUnit())) {
                    double accVal = acc.getValue();
                    if (!Double.isNaN(accVal)) {
                        if (Double.isNaN(val)) {
                            val = accVal;
                        } else {
                            val += accVal;
                        }
                    }  
                }
            }
        }               
        setValue(val);
        return true;

    }
    
    @Override    
    public Boolean doAction(int upTimeSec) {
        return false;
    }
}
