/*
 * Describes a device group with a key, name, type and a PropertyMap of other attributes. It
 * converts to and from a packet map and can be imported from XML. Groups built from a name and
 * type get their key from generateKey, which reads and advances a counter kept in the
 * ConfigSession property "group.nextId". DeviceInfo refers to a group through this key and starts
 * with DEFAULT.
 */
package psi.bioreactor.core.device;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.xml.sax.Attributes;

import psi.bioreactor.core.common.XmlImportHandlerBase;
import psi.bioreactor.core.common.XmlImportable;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.PropertyMap;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = GroupInfo.JAXB_NAME)
public class GroupInfo implements PacketSerializable, XmlImportable, IIdentificable {

    public static final String JAXB_NAME = "group";

    /**
     * -1 means the counter has not yet been loaded from the session.
     */
    private static int idCounter = -1;

    /**
     * Example: with "group.nextId" stored as 7, the first call returns "group-007" and stores 8.
     * After that the counter stays in memory and is read from the session only once. With no
     * ConfigSession, the counter restarts at 0 on each call, and the key is "group-000".
     */
    public static synchronized String generateKey() {
        String idKey = "group.nextId";
        ConfigSession cfg = ConfigSession.getInstance();
        if (cfg != null) {
            if (idCounter == -1) {
                idCounter = cfg.getIntProperty(idKey, 0);
            }
        } else {
            idCounter = 0;
        }
        // %03d pads to at least three digits, so 1234 gives "group-1234".
        String groupKey = "group-" + String.format("%03d", idCounter++);
        if (cfg != null) {
            cfg.setProperty(idKey, idCounter);
        }
        return groupKey;
    }

    public static final String DEFAULT = "<unassigned>";

    /**
     * group type. Maybe not needed (can be custom property).
     */
    @XmlElement
    public String type;
    /**
     * group name.
     */
    @XmlElement
    public String name;
    /**
     * unique group identifier.
     */
    @XmlElement(name = "id")
    public String key;
    /**
     * all other properties identifying the group. TODO serialize only visible custom properties.
     */
    @XmlElement
    private PropertyMap properties;

    public GroupInfo() {
        // Leaves the key null without touching the counter.
        this(null, DeviceInfo.NAME_UNKNOWN, DeviceInfo.TYPE_UNKNOWN);
    }

    public GroupInfo(String name, String type) {
        // Each call consumes a counter value and writes the advanced counter to the session.
        this(generateKey(), name, type);
    }

    public GroupInfo(String key, String name, String type) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.properties = new PropertyMap();
    }

    public GroupInfo(GroupInfo info) {
        this.name = info.name;
        this.type = info.type;
        this.key = info.key;
        // The copy shares the source's key, so both describe the same group, but its PropertyMap
        // is separate.
        this.properties = new PropertyMap(info.properties);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void deserialize(ParBase map) {
        // A null map leaves the group unchanged.
        if (map != null) {
            name = map.get("name").getString();
            type = map.get("type").getString();
            key = map.get("key").getString();
            properties = new PropertyMap();
            properties.deserialize(map.get("properties"));
        }
    }

    @Override
    public ParBase serialize() {
        final ParMap.Builder builder = new ParMap.Builder();
        builder.put("name", name);
        builder.put("type", type);
        builder.put("key", key);
        builder.put("properties", properties.serialize());
        return builder.getMap();
    }

    // ------------------------------------------------------------
    /**
     * Custom property getter.
     *
     * @param propName
     * @return
     */
    public Object getProperty(String propName) {
        return properties.get(propName);
    }

    public String getStringProperty(String propName) {
        return (String) properties.get(propName);
    }

    /**
     * Custom property setter.
     *
     * @param propName
     * @param value
     */
    public void setProperty(String propName, Object value) {
        properties.put(propName, value);
    }

    @Override
    public String toString() {
        return "id: " + key + " name: " + name
                + " type: " + type;
    }

    // ---------------- JAX-b -------------------
    @Override
    public String getElementName() {
        return GroupInfo.JAXB_NAME;
    }

    @Override
    public void startElement(XmlImportHandlerBase handler, String qName, Attributes attributes) {
        // In XML the "id" element carries the key, matching @XmlElement(name = "id"), while the
        // packet form uses "key".
        switch (qName) {
            case "type":
            case "name":
            case "id":
                handler.startTextContent();
                break;
        }
    }

    @Override
    public void endElement(XmlImportHandlerBase ctx, String qName, XmlImportable child) {
        switch (qName) {
            case "type":
                type = ctx.endTextContent();
                break;
            case "name":
                name = ctx.endTextContent();
                break;
            case "id":
                key = ctx.endTextContent();
                break;
        }
    }

    /**
     * Unlike the copy constructor, keeps this object's existing PropertyMap instance and replaces
     * only its contents.
     */
    public void copyFrom(GroupInfo info) {
        this.name = info.name;
        this.type = info.type;
        this.key = info.key;
        this.properties.clear();
        this.properties.putAll(info.properties);
    }

}
