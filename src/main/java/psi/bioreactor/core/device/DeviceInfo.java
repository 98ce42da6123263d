/*
 * Describes one device with a typed id, type, name, group key and status, and keeps every other
 * attribute in a PropertyMap. Each instance converts to a packet map and back. It can be read from
 * XML in two ways: JAXB sees only the annotated name field and the id and type setters, while the
 * startElement and endElement callbacks fill type, name and properties through an
 * XmlImportHandlerBase. New instances get temporary negative ids from a shared counter until setId
 * or deserialize replaces them.
 */
package psi.bioreactor.core.device;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.xml.sax.Attributes;

import psi.bioreactor.core.common.XmlImportHandlerBase;
import psi.bioreactor.core.common.XmlImportable;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.IId;
import psi.bioreactor.core.scripting.PropertyMap;

/**
 * Universal device info class where only mandatory fields (id, type) are typed, all others are
 * properties in a map.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = DeviceInfo.JAXB_NAME)
public class DeviceInfo implements PacketSerializable, XmlImportable, IId {

    public static final String JAXB_NAME = "device";

    public static final String TYPE_UNKNOWN = "[unknown]";
    public static final String TYPE_ERROR = "[error]";
    public static final String NAME_UNKNOWN = "[unknown]";

    /**
     * Shared counter for temporary ids: the first instance gets -1, the next -2, and so on. It is
     * decremented under the class lock, so concurrent constructions do not receive the same value.
     */
    private static int initialId = -1;

    /**
     * May be null after the default constructor; serialize then writes null, but getKey needs it
     * to be non-null.
     */
    private Object connId;
    /**
     * number identifying the device; new instances get decreasing negative ids until assigned.
     */
    private int id;
    /**
     * type of device.
     */
    private String type;
    
    /**
     * device name. 
     */
    @XmlElement
    public String name;
    public String groupKey;
    
    /**
     * state of the device, "created" for a new instance.
     */
    public String status;
    /**
     * all other properties identifying the device.
     */
    private PropertyMap properties;

    public DeviceInfo() {
        this((Object) null);
    }

    public DeviceInfo(Object connId) {
        this.name = NAME_UNKNOWN;
        synchronized (DeviceInfo.class) {
            // Post-decrement: this instance takes the current value, and the counter moves one
            // lower.
            this.id = initialId--;
        }
        this.connId = connId;
        this.type = TYPE_UNKNOWN;
        this.groupKey = GroupInfo.DEFAULT;
        this.status = "created";
        this.properties = new PropertyMap();
    }

    public DeviceInfo(DeviceInfo info) {
        this.connId = info.connId;
        this.id = info.id;
        this.name = info.name;
        this.type = info.type;
        this.groupKey = info.groupKey;
        // A copy keeps the source's id and connection id and takes no new counter value. Its
        // status restarts at "created", and it gets its own PropertyMap copy.
        this.status = "created";
        this.properties = new PropertyMap(info.properties);
    }

    public Object getConnId() {
        return connId;
    }
    
    /** key derived from the connection id. 
     * @return */
    public String getKey() {
        return getConnId().toString();
    }

    @Override
    public int getId() {
        return id;
    }

    @XmlAttribute
    public void setId(int devId) {
        this.id = devId;
    }

    public String getType() {
        return type;
    }

    @XmlElement
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void deserialize(ParBase map) {
        // A null map leaves the instance unchanged. Otherwise every field is replaced, and connId
        // becomes the string form written by serialize.
        if (map != null) {
            connId = map.get("connId").getString();
            id = map.get("id").getInt();
            name = map.get("name").getString();
            type = map.get("type").getString();
            groupKey = map.get("groupId").getString();
            status = map.get("status").getString();
            properties = new PropertyMap();
            properties.deserialize(map.get("properties"));
        }
    }

    @Override
    public ParBase serialize() {
        final ParMap.Builder builder = new ParMap.Builder();
        builder.put("connId", connId == null ? null : connId.toString());
        builder.put("id", id);
        builder.put("name", name);
        builder.put("type", type);
        // The group key is sent under the packet key "groupId", which deserialize reads back.
        builder.put("groupId", groupKey);
        // status must be non-null here, unlike connId, which is null-checked above.
        builder.put("status", status.toString());
        builder.put("properties", properties.serialize());
        return builder.getMap();
    }


    // ------------------------------------------------------------
    /**
     * Custom property getter.
     *
     * @param key
     * @return
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public String getStringProperty(String key) {
        // A cast, not a conversion: a stored non-String value throws ClassCastException.
        return (String) properties.get(key);
    }

    public Boolean getBoolProperty(String key) {
        return (Boolean) properties.get(key);
    }

    /**
     * Custom property setter.
     *
     * @param propName
     * @param propValue
     */
    public void setProperty(String propName, Object propValue) {
        properties.put(propName, propValue);
    }

    public String toStringEx() {
        return "id: " + id + "\nname: " + name
                + "\ntype: " + type
                + "\ngroup: " + groupKey;
    }
    
    @Override
    public String toString() {
        return name;
    }
    // ------------------------------------------------------------

    public PropertyMap getProperties() {
        return properties;
    }

    // --- JAXB only ------------------------------------------------------------
    @Override
    public String getElementName() {
        return JAXB_NAME;
    }

    @Override
    public void startElement(XmlImportHandlerBase handler, String qName, Attributes attributes) {
        switch (qName) {
            case "type":
            case "name":
                handler.startTextContent();
                break;

            case "properties":
                // Imported properties replace the current ones; the same map instance is handed to
                // the handler as the context for the nested elements.
                properties.clear();
                handler.pushContext(properties);
                break;
        }
    }

    @Override
    public void endElement(XmlImportHandlerBase handler, String qName, XmlImportable child) {
        switch (qName) {
            case "type":
                // Collects the text capture begun in startElement for the same element;
                // "properties" has no case here because its map was already cleared and handed to
                // the handler.
                type = handler.endTextContent();
                break;
            case "name":
                name = handler.endTextContent();
                break;
        }
    }

}
