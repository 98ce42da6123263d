package psi.bioreactor.core.device;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;

/**
 * Holds firmware info obtained for one device, such as minimal required FW id and device FW version.
 *
 */
public class FwInfo implements PacketSerializable {

    /**
     * Target of all firmware data.
     */
    public String fwTarget;
    /**
     * minimal required device FW in order to run experiment.
     */
    public String minimalRequiredFw;
    /**
     * minimal supported device FW.
     */
    public String minimalDeviceFw;
    /**
     * Compared as a string against the other versions, like them.
     */
    public String currentFw;

    /** Firmware ID, which is downloaded from server in order to upgrade the device. */
    private String fwId;

    /** array of fwId to select. A single item in this array passed to the constructor is copied
     * to fwId.
     */
    private String[] fwIdVariants;
    /** Latest firmware version known; only a newer version replaces it.
     */
    private String latestFw;

    /**
     *
     * @param fwTarget
     */
    public FwInfo(String fwTarget) {
        this(fwTarget, null, null, null);
    }

    public FwInfo(String fwTarget, String minimalRequiredFw, String minimalDeviceFw, String[] variants) {
        this.fwTarget = fwTarget;
        this.minimalRequiredFw = minimalRequiredFw;
        this.minimalDeviceFw = minimalDeviceFw;
        this.fwIdVariants = variants;
        // A single variant is picked at once; with several, fwId stays unset until setFwId.
        if (fwIdVariants != null && fwIdVariants.length == 1) {
            fwId = fwIdVariants[0];
        }
    }
    
    public void setFwId(String fwIdP) {
        fwId = fwIdP;
    }

    public String getFwId() {
        return fwId;
    }

    public void setVariants(String[] vars) {
        fwIdVariants = vars;
    }

    public String[] getVariants() {
        return fwIdVariants;
    }
    
    /**
     * may be set multiple times (for not necessrily the same firmware ID). Only newer version name
     * is stored.
     *
     * @param latestFwP
     * @return true only when internal latest version was updated (growth).
     */
    public boolean setLatestFwVersion(String latestFwP) {
        // Versions compare as strings, not numbers: "1.10" sorts before "1.9", so it would not
        // replace it.
        if ((latestFwP != null)
                && ((latestFw == null) || (latestFwP.compareTo(latestFw) > 0))) {
            latestFw = latestFwP;
            return true;
        }
        return false;
    }

    public String getLatestFwVersion() {
        return latestFw;
    }
    
    /**
     * test if device FW is lower than minimal required one (fw upgrade neeeded).
     *
     * @return
     */
    public boolean needFwUpgrade() {
        // An unknown current version counts as needing an upgrade when a minimum is set.
        return (minimalRequiredFw != null)
                && ((currentFw == null) || (minimalRequiredFw.compareTo(currentFw) > 0));
    }

    /**
     * test if proposed firmware upgrade is feasible for device.
     *
     * @return
     */
    public boolean feasibleFwUpgrade() {
        // If either version is unknown, the upgrade counts as feasible.
        return (minimalDeviceFw == null) || (currentFw == null) || (minimalDeviceFw.compareTo(currentFw) <= 0);
    }
    
    /**
     * Compare latest firmware available vs current one.
     *
     * @return
     */
    public boolean availableFwUpgrade() {

        // True when latest is newer or current is unknown. It is also true for an equal version
        // when there is more than one variant to pick from.
        return (latestFw != null)
                && ((currentFw == null)
                        || (latestFw.compareTo(currentFw) > 0)
                        // not older version, but several firmware ids to choose from
                        || ((currentFw == null || latestFw.compareTo(currentFw) >= 0)
                        && fwIdVariants != null && fwIdVariants.length > 1)
                );
    }

    // ------------------------------------------------------------
    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("target", fwTarget);
        bld.put("id", fwId);
        // Order 0 to 3 must match the indexes read in deserialize.
        bld.put("versions", ParSequence.newVA(
                minimalRequiredFw, minimalDeviceFw, currentFw, latestFw));
        // Key omitted when null; deserialize then leaves existing variants as they are.
        if (fwIdVariants != null) {
            bld.put("variants", fwIdVariants);
        }
        return bld.getMap();
    }

    
    @Override
    public void deserialize(ParBase o) {
        fwTarget = o.get("target").getString();
        fwId = o.get("id").getString();
        ParBase versions = o.get("versions");
        minimalRequiredFw = versions.getItem(0).getString();
        minimalDeviceFw = versions.getItem(1).getString();
        currentFw = versions.getItem(2).getString();
        latestFw = versions.getItem(3).getString();
        ParSequence seqObj = (ParSequence) o.get("variants");
        if (seqObj != null) {
            fwIdVariants = new String[seqObj.getCount()];
            for (int i = 0; i < seqObj.getCount(); i++) {
                fwIdVariants[i] = seqObj.getItem(i).getString();
            }
        }
    }


}
