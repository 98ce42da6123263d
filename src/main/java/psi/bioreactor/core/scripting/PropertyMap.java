/*
 * Holds named values in a hash map and converts them to and from outside forms. Typed getters cast
 * the stored value and use the caller's default only when the key is absent. serialize and
 * deserialize exchange the whole map with the packet layer's ParBase tree, while startElement and
 * endElement read streamed XML, where every value arrives as a String. For JAXB, getMap turns
 * entries into Property records naming each non-String value's class, and setMap parses those back
 * into typed values.
 */
package psi.bioreactor.core.scripting;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import org.xml.sax.Attributes;

import psi.bioreactor.core.common.XmlImportHandlerBase;
import psi.bioreactor.core.common.XmlImportable;
import psi.bioreactor.core.communication.packet.PacketBuilder;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="propertyMap")
public class PropertyMap implements PacketSerializable, XmlImportable {

	/**
	 * One XML entry: name and type as attributes, the value as element text; a missing type means
	 * String.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class Property {

		@XmlAttribute
		String name;
		@XmlAttribute
		String type;
		@XmlValue
		String value;

	}
	
	private final Map<String,Object> map;

	/**
	 * Name from the latest property start tag, kept until its end tag stores the text under it.
	 */
	private String propName;

	public PropertyMap() {
		this.map = new HashMap<>();
	}

	/**
	 * Copies the entries, so later puts or removes on the source do not reach this map; the values
	 * themselves are shared.
	 */
	public PropertyMap(final Map<String,?> mapP) {
		this.map = new HashMap<>(mapP);
	}

	public PropertyMap(final PropertyMap propMap) {
		this.map = new HashMap<>(propMap.map);
	}

	public boolean has(final String key) {
		return this.map.containsKey(key);
	}

	public Object get(final String key) {
		return this.map.get(key);
	}
	
	public Object get(final String key, final Object defaultValue) {
		return this.map.getOrDefault(key, defaultValue);
	}
	
	public String getString(final String key) {
		return (String)this.map.get(key);
	}
	
	/**
	 * Unlike getString this accepts any value type; a Double is formatted for the default locale,
	 * e.g. 1234.5678 becomes 1,234.568 in US English.
	 */
	public String asString(final String key) {
		final Object val = this.map.get(key);
		if (val == null) {
			return null;
		}
		else if (val instanceof Boolean) {
			return Boolean.toString((Boolean)val);
		}
		else if (val instanceof Double) {
			return NumberFormat.getNumberInstance().format(val);
		}
		else {
			return val.toString();
		}
	}
	
	public String getString(final String key, final String defaultValue) {
		// Presence, not a null check, decides: a key stored with null returns null, not the
		// default.
		if (this.map.containsKey(key)) {
			return (String)this.map.get(key);
		}
		return defaultValue;
	}
	
	public Number getNumber(final String key, final Number defaultValue) {
		if (this.map.containsKey(key)) {
			return (Number)this.map.get(key);
		}
		return defaultValue;
	}
	
	public double getDouble(final String key, final double defaultValue) {
		if (this.map.containsKey(key)) {
			return ((Number)this.map.get(key)).doubleValue();
		}
		return defaultValue;
	}

	/**
	 * Any Number is accepted and converted, e.g. a stored Double 2.9 gives 2 because intValue
	 * truncates; a non-Number value throws ClassCastException.
	 */
	public int getInt(final String key, final int defaultValue) {
		if (this.map.containsKey(key)) {
			return ((Number)this.map.get(key)).intValue();
		}
		return defaultValue;
	}

	public long getLong(final String key, final long defaultValue) {
		if (this.map.containsKey(key)) {
			return ((Number)this.map.get(key)).longValue();
		}
		return defaultValue;
	}

	public Boolean getBool(final String key) {
		return (Boolean)this.map.get(key);
	}

	public boolean getBool(final String key, final boolean defaultValue) {
		if (this.map.containsKey(key)) {
			return (Boolean)this.map.get(key);
		}
		return defaultValue;
	}

	public Object put(final String key, final Object value) {
		return this.map.put(key, value);
	}

	public Object remove(final String key) {
		return this.map.remove(key);
	}

	public void clear() {
		this.map.clear();
	}

	/**
	 * Returns the map's live view, so removing keys through it changes this map.
	 */
	public Set<String> keySet() {
		return this.map.keySet();
	}

	public Set<Map.Entry<String,Object>> entrySet() {
		return this.map.entrySet();
	}

	@Override
	public ParBase serialize() {
		// Each value is converted by PacketBuilder.toSerialized and stored under its key in a
		// ParMap.
		final ParMap.Builder builder = new ParMap.Builder();
		for (final Map.Entry<String,Object> entry : this.map.entrySet()) {
			builder.put(entry.getKey(), PacketBuilder.toSerialized(entry.getValue()));
		}
		return builder.getMap();
	}

	@Override
	public void deserialize(final ParBase o) {
		// Clearing first means a null or null-marked packet leaves the map empty rather than
		// keeping old entries.
		this.map.clear();
		if ((o != null) && !o.isNull()) {
			for (final String key : o.getKeys()) {
				final ParBase item = o.get(key);
				this.map.put(key, ParBase.unwrap(item));
			}
		}
	}

	public boolean isEmpty() {
		return this.map.isEmpty();
	}

	public void putAll(final PropertyMap props) {
		this.map.putAll(props.map);
	}


	@Override
	public final String getElementName() {
		return "properties";
	}

	@Override
	public void startElement(final XmlImportHandlerBase handler, final String qName, final Attributes attributes) {
		// Records the name and asks the handler to collect the element's text, which endElement
		// fetches.
		if ("property".equals(qName)) {
			this.propName = attributes.getValue("name");
			handler.startTextContent();
		}
	}

	@Override
	public void endElement(final XmlImportHandlerBase handler, final String qName, final XmlImportable child) {
		if ("property".equals(qName)) {
			// The collected text is stored unparsed as a String, so getInt or getBool on it throws
			// ClassCastException.
			final String propValue = handler.endTextContent();
			this.map.put(this.propName, propValue);
		}
	}

	@Override
	public String toString() {
		return this.map.toString();
	}

	/**
	 * Builds one Property per entry; e.g. Integer 5 becomes type java.lang.Integer and value 5, a
	 * String leaves type null, and a null value leaves both unset.
	 */
	private Property[] getMap() {
		final Property[] arr = new Property[this.map.size()];
		int i = 0;
		for (final Map.Entry<String,Object> entry : this.map.entrySet()) {
			final Property prop = new Property();
			prop.name = entry.getKey();
			final Object val = entry.getValue();
			if (val != null) {
				if (!(val instanceof String)) {
					prop.type = val.getClass().getName();
				}
				prop.value = val.toString();
			}
			arr[i++] = prop;
		}
		return arr;
	}

	@XmlElement(name = "property")
	private void setMap(final Property[] arr) {
		this.map.clear();
		if (arr != null) {
			for (final Property prop : arr) {
				final String clazz = prop.type;
				Object val;
				if (prop.value == null) {
					val = null;
				}
				else if ((clazz != null)  && !String.class.getName().equals(clazz)) {
					if (Boolean.class.getName().equals(clazz)) {
						// Any text other than true, ignoring case, gives false.
						val = Boolean.valueOf(prop.value.toString());
					}
					else if (Integer.class.getName().equals(clazz)) {
						val = Integer.valueOf(prop.value.toString());
					}
					else if (Double.class.getName().equals(clazz)) {
						val = Double.valueOf(prop.value.toString());
					}
					else if (Long.class.getName().equals(clazz)) {
						val = Long.valueOf(prop.value.toString());
					}
					else if (Float.class.getName().equals(clazz)) {
						val = Float.valueOf(prop.value.toString());
					}
					else {
						val = prop.value;
					}
				}
				else {
					val = prop.value.toString();
				}
				this.map.put(prop. name, val);
			}
		}
	}

}
