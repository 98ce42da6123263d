/*
 * Describes one device: its serial number, liveness, owning group, properties and the accessories
 * it exposes. Accessories can be reached directly by key or through named subsystems.
 */
package psi.bioreactor.core.scripting.device;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import psi.bioreactor.core.scripting.IAccessible;
import psi.bioreactor.core.scripting.IId;
import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;

public interface IDevice extends IAccessible, IIdentificable, IId {

    Collection<? extends IDeviceSubSystem> subSystems();

    IDeviceSubSystem getSubSystem(String name);

    <T extends IDeviceSubSystem> Collection<T> getSubSystems(final Class<T> type);

    IAccessory getAccessory(String accessoryKey);

    List<? extends IAccessory> accessories();

    /**
     * Same as accessories(), narrowed to accessories matching the given pattern.
     */
    List<? extends IAccessory> accessories(Pattern accessoryPattern);

    String getSn();

    boolean isAlive();

    /**
     * The group is the route from a device to its live experiment and server, since IGroup exposes
     * both.
     */
    IGroup getGroup();

    String createEmailString();

    boolean isProtoOverride();

    PropertyMap getProperties();
}
