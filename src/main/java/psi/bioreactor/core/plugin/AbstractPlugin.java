/*
 * Base Plugin that holds a name, a priority, an enabled flag and a version looked up from the
 * class at construction. Plugins sort by descending priority and are equal when their names match.
 * Serialize and deserialize exchange version, enabled flag and priority in that order and leave
 * the name untouched.
 */
package psi.bioreactor.core.plugin;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.utils.Utilities;

public abstract class AbstractPlugin implements Plugin {
    private static final Logger logger = Logger.getLogger(AbstractPlugin.class.getName());
    private final String name;
    private String version = "";
    private int priority;
    private boolean enabled;

    public AbstractPlugin(String name, int priority) {
        this.name = name;
        this.priority = priority;
        enabled = true;
        
        // The version is the first element that Utilities.getVersion returns for the concrete
        // subclass; when that call returns null, the version stays empty.
        String[] versionInfo = Utilities.getVersion(getClass(), logger);
        if (versionInfo != null) {
            version = versionInfo[0];
        }
    }
    
    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public int getPriority() {
        return priority;
    }
    
    public void setPriority(int prio) {
        priority = prio;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Negating the comparison reverses natural order: for priorities 5 and 1, -Integer.compare(5,
     * 1) is -1, so the plugin with priority 5 comes first.
     */
    @Override
    public int compareTo(Plugin that) {
        // Higher priority sorts first
        return -Integer.compare(getPriority(), that.getPriority());
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final String toString() {
        return getName();
    }

    @Override
    public Class<?>[] jaxbClasses() {
        return null;
    }
    
    @Override
    public ParBase serialize() {
        return ParSequence.newVA(getVersion(), isEnabled(), getPriority());
    }

    @Override
    public void deserialize(ParBase o) {
        version = o.getItem(0).getString();
        setEnabled(o.getItem(1).getBool());
        setPriority(o.getItem(2).getInt());
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equality and the hash use only the name, so two versions of one plugin are equal, and
        // PluginManager's contains check keeps only the first one loaded.
        if(!(obj instanceof Plugin)) return false;
        return name.equals(((Plugin)obj).getName());
    }
    
    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
