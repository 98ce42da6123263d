/*
 * Describes one user-editable setting: a fixed key plus a typed value with optional min, max,
 * label and description, exchanged as a packet sequence. The key is set only by a constructor and
 * is not part of the packet, so deserialize fills everything except the key.
 */
package psi.bioreactor.core.config;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.IIdentificable;

public class UserConfig<T> implements IIdentificable, PacketSerializable {

    private final String key;
    private String label;
    private String description;
    private T val;
    private T min;
    private T max;

    public UserConfig(String key) {
        this.key = key;
    }

    // TODO doresit enum typy + validaci
    public UserConfig(String key, T defVal, T min, T max, String label, String descr) {
        this.val = defVal;
        this.min = min;
        this.max = max;
        this.key = key;
        this.label = label;
        this.description = descr;
    }

    /**
     * Taken from the current value, so it throws NullPointerException when no value is set, e.g.
     * after the key-only constructor.
     */
    public Class<?> getType() {
        return val.getClass();
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return label == null ? key : label;
    }

    public String getDescription() {
        return description == null ? key : description;
    }

    public T getValue() {
        return val;
    }

    public void setValue(Object val) {
        this.val = (T) val;
    }

    public T getMax() {
        return max;
    }

    public T getMin() {
        return min;
    }

    // ------------------------------------------------------------------------
    @Override
    public ParBase serialize() {
        // Item 0 is the value's simple class name, e.g. "Integer"; deserialize skips it and reads
        // items 1 to 5 in the same order.
        String clazz = getType().getSimpleName();
        return ParSequence.newVA(clazz, val, min, max, label, description);
    }

    @Override
    public void deserialize(ParBase o) {
        val = (T) o.getItem(1).getValue();
        min = (T) o.getItem(2).getValue();
        max = (T) o.getItem(3).getValue();
        label = o.getItem(4).getString();
        description = o.getItem(5).getString();
    }

    // ------------------------------------------------------------------------
    /**
     * Equality test between inner value and external value.
     *
     * @param newValue
     * @return
     */
    public boolean valueEquals(Object newValue) {
        // The cast is unchecked, so no type check happens here; the result comes from the current
        // value's equals, which requires a non-null value.
        T newVal = (T) newValue;
        return val.equals(newVal);
    }

}
