package psi.bioreactor.server.accessories;

import java.util.logging.Logger;

import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * Watches for an out of margin difference between a regulator and its sensor. Run time is not counted if the experiment/process is off.
 */
public class RegSensDiffChecker extends AbstractAccessoryChecker {
    
    private static final Logger logger = Logger.getLogger(RegSensDiffChecker.class.getName());
    private static final double OFF_DIFF = 0.0; //threshold at or below which the checker is off
    
    private IServerAccessory reg;
    private IServerAccessory lastSens;
    private int lastDiffSec;
    private int timeThresholdSec;
    private double valueDiffThreshold;
    private boolean isRelativeDiff;
    private boolean lastWasOk;

    public RegSensDiffChecker(ServerAccessoryBase<?, ?> reg, int timeThresholdSec, double valueDiffThreshold) {
        this(reg, timeThresholdSec, valueDiffThreshold, false);
    }
        
    public RegSensDiffChecker(ServerAccessoryBase<?, ?> reg, int timeThresholdSec, double valueDiffThreshold, boolean isRelative) {
        this.reg = reg;
        this.timeThresholdSec = reg.readAccessoryIntProperty("diffTimeThreshold", timeThresholdSec);
        this.valueDiffThreshold = reg.readAccessoryDoubleProperty("diffValueThreshold", valueDiffThreshold);
        this.lastDiffSec = -1;
        this.lastWasOk = true;
        this.isRelativeDiff = isRelative;
    }

    /**
     * Set time threshold in seconds, during which will checker ignore differences. (e.g. if user changed setpoint and changes need some time to be reached)
     * @param timeSec the time threshold
     */
    public final void setTimeThresholdSec(int timeSec) {
        this.timeThresholdSec = timeSec;
    }
    
    /**
     * Get time threshold in seconds, during which will checker ignore differences. (e.g. if user changed setpoint and changes need some time to be reached)
     * @return the time threshold
     */
    public int getTimeThresholdSec() {
        return timeThresholdSec;
    }
    
    /**
     * Set tolerable difference between regulator and its sensor. What is "too big"
     * @param diff the difference threshold
     */
    public final void setValuDiffThreshold(double diff) {
        valueDiffThreshold = diff;
    }
    
    /**
     * Get tolerable difference between regulator and its sensor. What is "too big"
     * @return the difference threshold
     */
    public double getValuDiffThreshold() {
        return valueDiffThreshold;
    }
    
    /**
     * 
     * @param isRelative whether relative difference, counted as sens/reg, is to be calculated.
     * The default is absolute values' difference among reg and 
     * val of checked accessory.
     */
    public final void setRelativeDiff(boolean isRelative) {
        this.isRelativeDiff = isRelative;
    }
    
    private void clearTime() {
        lastDiffSec = -1;
    }

    @Override
    protected String createMessage(IServerAccessory acc, boolean isOk) {
        if (!isOk) {
            String msg = "Difference between the sensor ["+acc.getKey()+"] and the regulator ["+reg.getKey()+"] is bigger than "+getValuDiffThreshold()+
                            reg.getUserUnit()+ " for longer than "+ Utilities.formatDurationSec(getTimeThresholdSec());
            return msg;
        }
        return null;
    }

    @Override
    public boolean isAccessoryOk(IServerAccessory sens) {
        return !sens.isRawMeasure() && lastWasOk;
    }
    
    @Override
    public void checkAccessory(int upTimeSec, IServerAccessory sens, boolean wasOk) {
        
        if (!psi.bioreactor.server.Server.hasFeature(Feature.EXP_ACC_NOTIFY)) {
            return;
        }
        
        if (getValuDiffThreshold() <= OFF_DIFF) {
            lastWasOk = true;
            return; //this allows to turn off checker by setting value to 0 in properties
        }
        
        if (reg.isSuspended()) {
            return; //we can't check these values, as they're not known
        }
        
        ProtoConfig protoConf = reg.getRunningProtoConfig();
        double regVal = reg.getValue();
        if (protoConf == null || Double.isNaN(regVal)) {
            lastWasOk = true; //pass - we don't care about this accessory, just clear the time state & return
            clearTime();
            return;
        }
        if (lastSens == null || !lastSens.getKey().equals(sens.getKey())) {
            lastSens = sens;
            clearTime(); //different accessory - restart
        }
        
        if (sens == null || sens.hasError()) {
            lastWasOk = true; //accessory error must be handled by accessory error checker
            return;
        }        
        
        double sensVal = sens.getValue();
        if (Double.isNaN(sensVal)) { //raw measure - pass - we don't care about this accessory, just return (keep the time)
            lastWasOk = true;
            return;
        }
        
        double diff;
        if (isRelativeDiff) {
            if (regVal != 0) {
                diff = Math.abs(1 - (sensVal/regVal));
            } else {
                diff = 0;
            }
        } else {
            diff = Math.abs(regVal - sensVal);
        }
        if (diff > getValuDiffThreshold()) {
            lastWasOk = false;
            if (lastDiffSec == -1) {
                lastDiffSec = upTimeSec;
            } else {
                if (upTimeSec - lastDiffSec > getTimeThresholdSec()) {
                    if (wasOk) {
                        failed(sens);
                    }
                }
            }
        } else {
            lastWasOk = true;
            //if event already up, but difference < threshold now - send recover event
            if (!wasOk) {
                recovered(sens); //will clear also the time
            } 
        }
        return;
    }

    @Override
    protected void recovered(IServerAccessory sens) {
        super.recovered(sens);
        clearTime(); //clear time only when recovered (i.e. back under threshold)
    }

    @Override
    protected void failed(IServerAccessory sens) {
        super.failed(sens);
    }
}
