/*
 * Ordered set of named UserConfig entries, kept in a LinkedHashMap so iteration and the serialized
 * map follow insertion order. The addUConfig overloads build entries and return this for chaining.
 * serialize wraps the map in a ParMap, and deserialize rebuilds it by reading a type name from the
 * first field of each item.
 */
package psi.bioreactor.core.accessories;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.UserConfig;

public class AccessoryConfig implements PacketSerializable, Iterable<UserConfig<?>> {

    private final Map<String, UserConfig<?>> map;

    public AccessoryConfig() {
        map = new LinkedHashMap<>();
    }

    @Override
    public Iterator<UserConfig<?>> iterator() {
        return map.values().iterator();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public UserConfig<?> get(String key) {
        return map.get(key);
    }

    /**
     * Returns null for a missing key; the cast is unchecked, so asking for the wrong type fails
     * only where the caller uses the result, with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <V> V getValue(String key) {
        UserConfig<?> ucfg = get(key);
        return ucfg != null ? (V) ucfg.getValue() : null;
    }

    public final UserConfig<?> put(String key, UserConfig<?> ucfg) {
        return map.put(key, ucfg);
    }

    public final UserConfig<?> remove(String key) {
        return map.remove(key);
    }

    /**
     * Reusing a key replaces the entry but keeps its original position, since LinkedHashMap
     * ordering is by first insertion.
     */
    public final <X> AccessoryConfig addUConfig(String key, X value,
            X min, X max, String label, String descr) {
        UserConfig<X> ucfg = new UserConfig<>(key, value, min, max, label, descr);
        put(key, ucfg);
        return this;
    }

    public final <X> AccessoryConfig addUConfig(String key, X value, X min, X max) {
        return addUConfig(key, value, min, max, null, null);
    }

    /**
     * The cast fixes the generic type to String, selecting the generic overload rather than
     * recursing.
     */
    public final AccessoryConfig addUConfig(String key, String value) {
        return addUConfig(key, (String) value, null, null, null, null);
    }

    public final AccessoryConfig addUConfig(String key, boolean value) {
        return addUConfig(key, value, null, null, null, null);
    }

    @Override
    public ParBase serialize() {
        return new ParMap(map);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deserialize(ParBase o) {
        @SuppressWarnings("rawtypes")
        UserConfig cfg;
        map.clear();
        for (String key : o.getKeys()) {
            ParBase item = o.get(key);
            String clazz = item.getItem(0).getString();
            cfg = null;
            switch (clazz) {
                case "Integer":
                    cfg = new UserConfig<Integer>(key);
                    break;
                case "Long":
                    cfg = new UserConfig<Long>(key);
                    break;
                case "Double":
                    cfg = new UserConfig<Double>(key);
                    break;
                case "String":
                    cfg = new UserConfig<String>(key);
                    break;
                case "Boolean":
                    cfg = new UserConfig<Boolean>(key);
                    break;
            }
            if (cfg == null) {
                continue;
            }
            cfg.deserialize(item);
            map.put(key, cfg);
        }
    }
}
