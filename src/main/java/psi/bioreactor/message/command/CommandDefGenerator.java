/*
 * Gives subclasses a shared driver: generateAll sets up configuration, loads every command
 * manifest and hands each one to processManifest, while cmp and asSortedList let subclasses emit
 * definitions in ascending id order.
 */
package psi.bioreactor.message.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.config.ConfigSession;

/** Generate 'definitions' java class from manifest file. */
public abstract class CommandDefGenerator {
    
    protected static final Logger logger = Logger.getLogger(CommandDefGenerator.class.getName());
    
    /**
     * Subtracting ids orders them ascending: ids 3 and 5 give -2, so 3 comes first.
     */
    protected static Comparator<CommandDef> cmp = new Comparator<CommandDef>() {
        @Override
        public int compare(CommandDef o1, CommandDef o2) {
            return o1.getId()-o2.getId();
        }
    };
    
    protected final void generateAll() throws IOException {
        // The config session must exist before getInstance is read on the next line; commands.dir
        // falls back to commands when unset.
        ConfigSession.createInstance("bioreactor-server.config", true);
        String manifestsDir = ConfigSession.getInstance().
            getProperty("commands.dir", "commands");
        CommandDefs.initialize(manifestsDir, true);
        CommandDefs.loadAll();

        Collection<CommandDefSet> manifests = CommandDefs.manifests();
        if (manifests!=null) {
            for (CommandDefSet manifest : manifests) {
                processManifest(manifest);
            }
        }
        
        logger.info("Finished");
    }
    
    protected abstract void processManifest(CommandDefSet manifest) throws IOException;

    protected static <T> List<T> asSortedList(Collection<T> c, Comparator<? super T> comp) {
        // Sorting a new list leaves the passed collection in its own order.
        List<T> list = new ArrayList<T>(c);
        Collections.sort(list, comp);
        return list;
    }
}
