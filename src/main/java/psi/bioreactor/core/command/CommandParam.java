/*
 * Describes one typed, named command parameter with an optional description. JAXB binds it to XML,
 * and for transmission it is packed as a three-item sequence.
 */
package psi.bioreactor.core.command;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"name", "type", "description"})
@XmlRootElement(name = CommandParam.JAXB_NAME)
public class CommandParam implements PacketSerializable {
    
    public static final String JAXB_NAME = "param";    
    
    @XmlAttribute
    private CommandParamType type;
    @XmlAttribute
    private String name;
    @XmlElement(name = "descr")
    private String description;
    
    // No-argument constructor for JAXB, and for CommandDef.deserialize to fill in.
    public CommandParam() {}
    
    public CommandParam(CommandParamType type, String name) {        
        this(type, name, null);
    }
    
    public CommandParam(CommandParamType type, String name, String description) {
        this.type = type;
        this.name = name;
        this.description = description;
    }
    
    public CommandParamType getType() { return type; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    
    @Override
    public String toString() {
        return name;
    }
    
    @Override
    public ParBase serialize() {
        // The item order is name, type ordinal, description, and deserialize must read it in the
        // same order.
        return ParSequence.newVA(name, type.ordinal(), description);
    }

    @Override
    public void deserialize(ParBase data) {
        name = data.getItem(0).getString();
        // The type is read back by its ordinal, so the order of the CommandParamType constants
        // must match on both ends; an out-of-range number throws.
        type = CommandParamType.values()[data.getItem(1).getInt()];
        description = data.getItem(2).getString();
    }    
}
