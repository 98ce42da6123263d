package psi.bioreactor.core.scripting.accessories;

import java.util.EventListener;
import java.util.regex.Pattern;

public abstract class AccessoryListener implements EventListener {

    /**
     * Stays null when the no-argument constructor is used, so callers of getPattern must accept
     * null.
     */
    private Pattern accKeysPattern;

    /**
     * Creates listener
     *
     * @param accKeysPattern
     * pattern of accessory keys that should the listener take care of
     */
    public AccessoryListener(Pattern accKeysPattern) {
        this.accKeysPattern = accKeysPattern;
    }

    /**
     * Creates listener without an accessory key pattern
     */
    public AccessoryListener() {
    }

    public abstract void accessoryChanged(AccessoryEvent ev);

    public final Pattern getPattern() {
        return accKeysPattern;
    }
}
