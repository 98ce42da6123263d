package psi.bioreactor.core.scripting.device;

import java.util.Collection;
import java.util.regex.Pattern;

import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.accessories.IAccessory;

/**
 * Is a Module and refers back to its owning device through getDevice.
 */
public interface IDeviceSubSystem extends psi.bioreactor.core.module.Module, IIdentificable {

    Collection<? extends IAccessory> accessories();

    Collection<? extends IAccessory> accessories(Pattern includePattern);

    IAccessory getAccessory(String key);

    IDevice getDevice();

    boolean isConnected();

    /**
     * Connect and disconnect hooks mirror those on IAccessory.
     */
    void deviceConnected();

    void deviceDisconnected();

    /**
     * Returns accessory name suffix, which is the same across all sub systems
     * for same accessory type...
     * 
     * @return accessory name suffix
     */
    String getAccessoryNameSuffix();
}
