/*
 * Holds license state: the set of features, the server MAC address, customer details, the expiry
 * date and the license type. serialize and deserialize convert this state to and from a ParMap for
 * the module key "license". hasFeature combines membership in the set with the expiry check, so an
 * expired license grants no feature. A static instance is shared through getInstance.
 */
package psi.bioreactor.core.license;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import psi.bioreactor.core.common.CustomerInfo;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.module.Module;
import psi.bioreactor.core.module.ModuleState;

public abstract class LicenseManagerBase implements PacketSerializable, Module {

    private static final Logger logger = Logger.getLogger(LicenseManagerBase.class.getName());

    /**
     * Not assigned in this class, so getInstance returns null unless a subclass has stored an
     * instance here.
     */
    protected static LicenseManagerBase instance;

    public static synchronized LicenseManagerBase getInstance() {
        return instance;
    }

    public LicenseManagerBase() {
        this(null);
    }

    /**
     * Starts with no features, type NONE and a null validTo, which isExpired treats as never
     * expiring.
     */
    public LicenseManagerBase(String macAddr) {
        this.serverMacAddr = macAddr;
        this.customerInfo = new CustomerInfo();
        this.features = new HashSet<>();
        licType = LicenseType.NONE;
    }

    protected final Set<Feature> features;
    protected String serverMacAddr;
    protected final CustomerInfo customerInfo;

    public boolean hasFeature(Feature f) {
        return features.contains(f) && !isExpired();
    }

    protected Date validTo;

    public boolean isExpired() {
        // Compared against the current time on every call; for example, a validTo of yesterday
        // makes every hasFeature call return false.
        return validTo != null && validTo.before(new Date());
    }

    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("customer", customerInfo);
        bld.put("features", new ParSequence(features));

        bld.put("mac", serverMacAddr);
        // validTo may be null when no expiry was set or read.
        bld.put("validTo", validTo);
        bld.put("type", licType.name());
        return bld.getMap();
    }

    @Override
    public void deserialize(ParBase par) {
        // MAC address and validTo are only overwritten when present, so absent keys keep their
        // earlier values, while the features set is always cleared and rebuilt.
        customerInfo.deserialize(par.get("customer"));
        ParBase macObj = par.get("mac");
        if (!macObj.isNull()) {
            serverMacAddr = macObj.getString();
        }

        ParBase toObj = par.get("validTo");
        if (!toObj.isNull()) {
            long ticks = toObj.getLong();
            this.validTo = new Date(ticks);
        }

        ParBase featuresObj = par.get("features");
        features.clear();

        for (ParBase featureObj : featuresObj.getArray()) {
            try {
                Feature f = Feature.deserializeStat(featureObj);
                features.add(f);
            } catch (IllegalArgumentException e) {
                logger.severe("No such feature: " + e);
            }
        }

        // An absent type keeps the previous value; an unparsable one resets it to NONE.
        ParBase licTypeObj = par.get("type");
        if (!licTypeObj.isNull()) {
            String str = licTypeObj.getString();
            try {
                this.licType = LicenseType.valueOf(str);
            } catch (Exception e) {
                logger.severe("Error parsing license type: " + str);
                licType = LicenseType.NONE;
            }
        }
    }

    @Override
    public String getKey() {
        return "license";
    }

    protected LicenseType licType;

    public LicenseType getLicenseType() {
        return licType;
    }

    @Override
    public ModuleState state() {
        // Always reports CREATED, whatever license data has been loaded.
        return ModuleState.CREATED;
    }

}
