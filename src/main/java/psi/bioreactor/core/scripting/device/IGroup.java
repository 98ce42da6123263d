/*
 * Describes a group of devices tied to one live experiment and one server. It looks up devices by
 * numeric id or name, and accessories and subsystems across the whole group. It also registers
 * AccessoryListener callbacks, each of which may carry an accessory key pattern and receives
 * AccessoryEvent objects.
 */
package psi.bioreactor.core.scripting.device;

import java.util.Collection;
import java.util.regex.Pattern;

import psi.bioreactor.core.scripting.IAccessible;
import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.accessories.AccessoryListener;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

/**
 * One email template per group (each send aknowledge message to)
 * One group owns same properties and setting for every device
 */
public interface IGroup extends IAccessible, IIdentificable {

    String getType();

    void setName(String name);

    Collection<? extends IDevice> devices();

    IDevice getDeviceById(int devId);

    IDevice getDeviceByName(String name);

    Collection<? extends IAccessory> accessories();

    /**
     * The flag chooses whether disabled accessories are also returned.
     */
    Collection<? extends IAccessory> accessories(boolean includeDisabled);

    Collection<? extends IAccessory> accessories(Pattern includePattern, boolean includeDisabled);

    /**
     * Takes a concatenated key, unlike the plain accessory key accepted by IDevice.getAccessory.
     */
    IAccessory getAccessory(String concatKey);

    Collection<? extends IDeviceSubSystem> subSystems();

    /**
     * The flag chooses whether hidden subsystems are included.
     */
    Collection<? extends IDeviceSubSystem> subSystems(boolean includeHidden);

    IDeviceSubSystem getSubSystem(String key);

    <T extends IDeviceSubSystem> Collection<T> getSubSystems(Class<T> type);

    ILiveExperiment getExperiment();

    /**
     * Pairs with removeAccessoryListener for a single listener, or removeAllAccessoryListeners to
     * drop every registered one at once.
     */
    void addAccessoryListener(AccessoryListener listener);

    void removeAccessoryListener(AccessoryListener listener);

    void removeAllAccessoryListeners();

    IServerBase getServer();

    boolean isAlive();

    boolean isRecording();
}
