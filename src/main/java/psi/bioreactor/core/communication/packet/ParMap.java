/*
 * Map packet value with string keys, serialized as the type byte, an int entry count, then each
 * key followed by its typed value, in insertion order. Decoding can stop in the middle of an entry
 * and resume on a later call, so the count, the pending key and any half-read value stay in fields
 * between calls. The nested Builder fills a map directly.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import psi.bioreactor.core.communication.message.MessageException;

public class ParMap extends ParBase {
	private Map<String, ParBase> map;
	/**
	 * -1 until the entry count is read; after that it holds the declared count that ends decoding.
	 */
	private int count = -1;
	/**
	 * Key of the entry being decoded, kept across calls until its value is complete.
	 */
	private ParString nextKey;
	
	/** Wraps the given map directly without converting its values. */
	private ParMap(Map<String, ParBase> map, boolean dummy) {
		super(TYPE_MAP);
		this.map = map;
	}

	public ParMap(Map<?, ?> map) {
		super(TYPE_MAP);
		Map<String, ParBase> m = new LinkedHashMap<String, ParBase>(map.size());
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object key = entry.getKey();
			// Null keys are dropped and other keys become strings through toString, so the keys 1
			// and "1" merge into one entry.
			if (key != null) 
				m.put(key.toString(), PacketBuilder.toSerialized(entry.getValue()));
		}
		this.map = m;
	}
	

	public ParMap() {
		super(TYPE_MAP);
	}
	
	@Override
	public Set<String> getKeys() {
		return map.keySet();
	}

	@Override
	public Object getValue() {
		return map;
	}
	
	public int getCount() {
		return map.size();
	}

	@Override
	public ParBase get(String key) {
		return map.get(key);
	}
	
	public Object getValue(String key) {
		ParBase o = map.get(key);
		if (o != null) return o.getValue();
		return null;
	}

	
	@Override
	public void serialize(ByteBuffer bb) {
		super.serialize(bb);
		bb.putInt(map.size());
		for (Map.Entry<String, ParBase> entry : map.entrySet()) {
			ParString.writeString(bb, entry.getKey());
			ParBase o = entry.getValue();
			o.serialize(bb);
		}
	}

	
	@Override
	public void deserialize(ByteBuffer bb) throws MessageException {
		while (!isDeserialized()) {
			if (count == -1) {
				if (bb.remaining() < 4) {
					expected = 4;
					return;
				}
				count = bb.getInt();
				if (count < 0) {
					throw new IllegalArgumentException("Invalid map size: " + count);
				}
				// Capacity is capped by the bytes at hand, so a large declared count does not
				// allocate a big table up front.
				map = new LinkedHashMap<String, ParBase>(Math.min(count, bb.remaining()));
				if (count == 0) {
					expected = 0;
					return;
				}
			}
			if (nextKey == null) {
				nextKey = new ParString((String)null);
			}
			if (!nextKey.isDeserialized()) {
				nextKey.deserialize(bb);
				if (!nextKey.isDeserialized()) {
					expected = nextKey.getExpected();
					return;
				}
			}
			ParBase val = null;
			String key = nextKey.getString();
			// A new key starts a new value, which is stored even if only partly read, so the next
			// call finds the key and resumes it in the else branch.
			if (!map.containsKey(key)) {
				val = deserializeObj(bb);
				if (val != null) {
					map.put(key, val);
					if (val.isDeserialized()) {
						nextKey = null;
					}
				}
			} else {
				// continue a value that was only partially read
				val = map.get(key);
				val.deserialize(bb);
				if (val.isDeserialized()) {
					nextKey = null;
				}
			}
			// No byte was left for the value's type tag, so one more byte is needed.
			if (val == null) {
				expected = 1;
				return;
			}
			if (!val.isDeserialized()) {
				expected = val.getExpected();
				return;
			}
			// Decoding ends once the declared number of entries is stored; e.g. count 2 needs two
			// complete key/value pairs.
			if (map.size() == count) {
				expected = 0;
			}
		}
	}
	
	
	@Override
	public String toString(String pad) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		String pad2 = pad + "  ";
		for (String k : map.keySet()) {
			sb.append(pad2).append(k);
			sb.append(": ");
			sb.append(map.get(k).toString(pad2));
			sb.append("\n");
		}
		sb.append(pad).append("}");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString("");
	}
	
	@Override
	public int length() {
		// The type byte and the 4-byte count, then for each entry 4 bytes plus the key's char
		// count plus the value's own length.
		int len = super.length() + 4;
		for (Map.Entry<String, ParBase> entry : map.entrySet()) {
			len += 4 + entry.getKey().length();
			len += entry.getValue().length();
		}
		return len;
	}
	
	public static class Builder {
		/**
		 * Wraps an empty LinkedHashMap directly, so entries keep their put order.
		 */
		private ParMap parMap = new ParMap(new LinkedHashMap(), true);

		public Builder put(String k, Object o) {
			if (k == null) throw new IllegalArgumentException("Null key in map");
			if (o != null) {
				parMap.map.put(k, PacketBuilder.toSerialized(o));
			} else {
				parMap.map.put(k, ParNull.NULL);
			}
			return this;
		}
		
		public Builder putAll(Map<?, ?> mapP) {
			for (Map.Entry<?, ?> entry : mapP.entrySet()) {
				Object key = entry.getKey();
				if (key != null) {
					parMap.map.put(key.toString(), PacketBuilder.toSerialized(entry.getValue()));
				}
			}
			return this;
		}
		
		public ParMap getMap() {
			ParMap map = parMap;
			// The builder gives up its map, and any later put or putAll throws
			// NullPointerException; use a new Builder for each map.
			parMap = null;
			return map;
		}
	}
}
