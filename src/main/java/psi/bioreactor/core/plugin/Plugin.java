/*
 * Contract for a plugin: a name, a version and a priority for ordering, factories that create
 * protocol phase types by name or for an accessory, an array of JAXB classes, and packet
 * serialization.
 */
package psi.bioreactor.core.plugin;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public interface Plugin extends Comparable<Plugin>, PacketSerializable {
    String getName();
    String getVersion();
    int getPriority();
    
    AbstractPhase<?> createPhaseType(String typeName) throws Exception;
    AbstractPhase<?>[] createAccessoryPhaseTypes(IAccessory accessory) throws Exception;

    Class<?>[] jaxbClasses();
}
