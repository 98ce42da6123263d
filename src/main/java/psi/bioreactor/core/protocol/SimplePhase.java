/*
 * Base for Double-valued phases whose only stored state is a config flag. serialize writes the
 * flag as a boolean parameter, and deserialize reads it back but leaves it unchanged for null,
 * null-valued or non-boolean input. Key and name are fixed at construction, and the description
 * repeats the name. setBound ignores its argument, isBound and isScripting stay false, copyFrom
 * copies nothing, and both effective bounds are NaN.
 */
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParBool;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public abstract class SimplePhase extends AbstractPhase<Double> {

    private final String key;
    private final String name;
    private boolean isConfig;

    /**
     * With only a key, the name stays null, so getName and getDescription return null, and
     * isConfig starts false.
     */
    public SimplePhase(String key) {
        this(key, null);
    }

    public SimplePhase(String key, String name) {
        this(key, name, false);
    }

    public SimplePhase(String key, String name, boolean conf) {
        this.key = key;
        this.name = name;
        isConfig = conf;
    }

    @Override
    public void deserialize(ParBase par) {
        // type 1 is the boolean parameter type
        if (par == null || par.isNull() || !par.isType(1)) {
            return;
        }
        isConfig = par.getBool();
    }

    @Override
    public ParBase serialize() {
        return new ParBool(isConfig);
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
    public String getDescription() {
        return getName();
    }

    @Override
    public void setBound(boolean bound) {
    }

    @Override
    public boolean isBound() {
        return false;
    }

    @Override
    public boolean isConfig() {
        return isConfig;
    }

    @Override
    public boolean isScripting() {
        return false;
    }

    @Override
    public void copyFrom(AbstractPhase<?> source) {
    }

    @Override
    public double effectiveMin() {
        return Double.NaN;
    }

    @Override
    public double effectiveMax() {
        return Double.NaN;
    }
}
