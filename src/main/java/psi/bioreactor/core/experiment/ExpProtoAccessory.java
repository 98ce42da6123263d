/*
 * Holds an experiment-side accessory record that can be bound to a live IAccessory. While bound,
 * it forwards value, range, unit and control-owner queries to that accessory. While unbound, it
 * answers from the inherited ExpAccessory data, and supportedPhaseTypes returns null.
 * Serialization adds the control owner and unit to the base fields. Deserialization restores the
 * control owner, and keeps the stored unit apart in loadedUnit instead of in what getUnit reports.
 */
package psi.bioreactor.core.experiment;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

@XmlAccessorType(XmlAccessType.NONE)
public final class ExpProtoAccessory extends ExpAccessory {
    /**
     * The live accessory this record delegates to. It is null until set by the second constructor
     * or bind, and unbind clears it again.
     */
    private IAccessory realAcc;
    /**
     * Unit read from the "proto-unit" entry. Every deserialize resets it to null first, so a map
     * without that entry leaves no earlier value behind.
     */
    private String loadedUnit;
    
    public ExpProtoAccessory(String accKey, String sysKey) {
        super(accKey, sysKey);
    }

    public ExpProtoAccessory(IAccessory realAcc) {
        super(realAcc);
        this.realAcc = realAcc;
        // Calls the base version directly, bypassing the override. The live accessory's owner is
        // copied into the inherited field without being written back to realAcc.
        super.setControlledBy(realAcc.getControlledBy(),true);
    }

    @Override
    public void serializeInt(ParMap.Builder bld) {
        super.serializeInt(bld);
        bld.put("controlled-by", getControlledBy());
        // getUnit prefers the bound accessory, so when bound the live unit is written rather than
        // the stored one.
        bld.put("proto-unit", getUnit());        
    }
    
    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return bld.getMap();
    }        
    
    @Override
    public void deserialize(ParBase o) {
        super.deserialize(o);
        ParBase ctrlObj = o.get("controlled-by");
        // type 5 holds a string value
        if(ctrlObj != null && !ctrlObj.isNull() && ctrlObj.isType(5)) {
            // Goes through the override, so a bound accessory also receives the restored owner
            // before the base stores it.
            setControlledBy(ctrlObj.getString(),true);
        }
        ParBase unitObj = o.get("proto-unit");
        loadedUnit = null;
        if(unitObj != null && !unitObj.isNull()) {
            loadedUnit = unitObj.getString();
        }
    }    
    
    @Override
    public double getValue() {
        if(realAcc != null) 
            return realAcc.getValue();
        
        return super.getValue();
    }

    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        if(realAcc != null) 
            return realAcc.supportedPhaseTypes();
        
        return null;
    }

    public boolean bind(IAccessory realAccP) {
        // Compares references. It returns true only when the binding actually changes, including a
        // change to or from null.
        if(realAcc != realAccP) {
            realAcc = realAccP;
            return true;
        }
        
        return false;
    }
    
    public void unbind() {
        realAcc = null;                
    }

    @Override
    public String getControlledBy() {
        return realAcc != null ? realAcc.getControlledBy() : super.getControlledBy();
    }

    @Override
    public boolean setControlledBy(String controlledByP, boolean set) {
        if(realAcc != null)
            realAcc.setControlledBy(controlledByP,set);
        
        return super.setControlledBy(controlledByP, set);
    }

    public IAccessory getRealAccessory() {
        return realAcc;
    }    

    @Override
    public double getMin() {
        return realAcc != null ? realAcc.getMin() : super.getMin();
    }

    @Override
    public double getMax() {
        return realAcc != null ? realAcc.getMax() : super.getMax();
    }
    
    @Override
    public String getUnit() {
        return realAcc != null ? realAcc.getUnit() : super.getUnit();
    }

    @Override
    public String getUserUnit() {
        return realAcc != null ? realAcc.getUserUnit() : super.getUserUnit();
    }

    @Override
    public String getRawUnit() {
        return realAcc != null ? realAcc.getRawUnit() : super.getRawUnit();
    }

    public String getLoadedUnit() {
        return loadedUnit;
    }

    public void setLoadedUnit(String unit) {
        this.loadedUnit = unit;
    }    
}
