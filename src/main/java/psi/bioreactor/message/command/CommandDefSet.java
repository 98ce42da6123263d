/*
 * Holds the command and answer definitions of one manifest, keyed by id, plus named included
 * manifests that form a tree which lookups search depth-first. Sets are built either by JAXB from
 * an XML manifest or by an ANTLR parser over a text format, both through create(), which reuses a
 * set already reachable from the master set in CommandDefs. A static stack tracks the set being
 * built: both constructors push themselves, create() reads the top as the parent that receives the
 * new set and pops after loading. XML include elements call create() recursively, so nested
 * manifests attach to the set that names them.
 */
package psi.bioreactor.message.command;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

import org.antlr.v4.runtime.ANTLRFileStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.ICommandProvider;
import psi.bioreactor.core.utils.JAXBMarshaller;
import psi.bioreactor.message.command.parser.CommandsLexer;
import psi.bioreactor.message.command.parser.CommandsParser;

/**
 * With access type NONE only the annotated private setters are bound, so the name attribute and
 * the include, command and answer elements make up the whole XML form; propOrder fixes that
 * element order when marshalling.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"includeNames", "commands", "answers"})
@XmlRootElement(name = "set")
public class CommandDefSet implements ICommandProvider {

    private static final Logger logger = Logger.getLogger(CommandDefSet.class.getName());
    public static final String JAXB_NAME = "set";
    private static final Collection<CommandDefSet> EMPTY_INCLUDES = Collections.emptyList();
    // Orders definitions alphabetically by name for allDefinitions().
    private static final Comparator<CommandDef> nameComparator = new Comparator<CommandDef>() {
        @Override
        public int compare(CommandDef o1, CommandDef o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };
    // Shared by all sets; the bottom entry is CommandDefs.masterSet, pushed when that class
    // initializes, and loading pushes and pops above it.
    private static Stack<CommandDefSet> includesStack = new Stack<>();
    private static File baseDir;
    // For text-format sets this is the path given to create() with '/' separators; for XML sets it
    // is the manifest's name attribute; either way it is the key under which the parent stores
    // this set.
    private String name; // relative to baseDir
    private File path;
    private boolean isClient;
    private Map<String, CommandDefSet> includes;
    private Map<Short, CommandDef> commands;
    private Map<Short, CommandDef> answers;

    // Used by JAXB when unmarshalling; pushing here makes the set being read the parent that the
    // create() calls from setIncludeNames attach to.
    public CommandDefSet() {
        includesStack.push(this);
    }

    // Resolves relPath against baseDir when one is set, otherwise against the working directory;
    // the name uses '/' so it matches names built from URIs in CommandDefs.
    CommandDefSet(String relPath) {
        name = relPath.replace(File.separatorChar, '/');
        if (baseDir != null) {
            path = new File(baseDir, relPath).getAbsoluteFile();
        } else {
            path = new File(relPath).getAbsoluteFile();
        }
        includesStack.push(this);
    }

    public String getName() {
        return name;
    }

    @XmlAttribute
    private void setName(String newName) {
        name = newName;
    }

    public boolean isClient() {
        return isClient;
    }

    public void setIsClient(boolean isClient) {
        this.isClient = isClient;
    }

    public boolean isSupported(short cmdId, boolean isCmd) {
        // The asking side flips the map: a client looking up a command, or a server looking up an
        // answer, searches commands; e.g. a server with isCmd true gets what=false and searches
        // answers.
        boolean what = CommandDefs.isClient() == isCmd;
        CommandDef found = getDefinitionRec(cmdId, what);
        return found != null;
    }

    @Override
    public CommandDef getDefinition(short cmdId, boolean isCmd) throws CommandUnsupportedException {
        CommandDef def = getDefinitionNoThrow(cmdId, isCmd);
        if (def == null) {
            throw new CommandUnsupportedException((isCmd ? "Command" : "Answer") + " definition not found: " + cmdId);
        }
        return def;
    }

    @Override
    public CommandDef getDefinitionNoThrow(short cmdId, boolean isCmd) {
        boolean what = CommandDefs.isClient() == isCmd;
        return getDefinitionRec(cmdId, what);
    }

    // The set's own map wins; only when it lacks the id are includes searched, in HashMap
    // iteration order, returning the first hit. The final check also drops a definition whose
    // isCmd flag disagrees with the map it was found in.
    private CommandDef getDefinitionRec(short cmdId, boolean isCmd) {
        CommandDef found = null;
        Map<Short, CommandDef> definitions = isCmd ? commands : answers;
        if (definitions != null && definitions.containsKey(cmdId)) {
            found = definitions.get(cmdId);
        } else if (includes != null) {
            for (CommandDefSet set : includes.values()) {
                CommandDef def = set.getDefinitionRec(cmdId, isCmd);
                if (def != null) {
                    found = def;
                    break;
                }
            }
        }
        if (found != null && found.isCmd() == isCmd) {
            return found;
        }
        return null;
    }

    public CommandDef findDefinition(String cmdName) throws CommandUnsupportedException {
        CommandDef def = findDefinitionNoThrow(cmdName);
        if (def == null) {
            throw new CommandUnsupportedException("Command not found: " + cmdName);
        }
        return def;
    }

    // Scans only the commands map by name, then includes recursively; answers are never matched by
    // name.
    public CommandDef findDefinitionNoThrow(String cmdName) {
        CommandDef found = null;
        Map<Short, CommandDef> definitions = commands;
        if (definitions != null) {
            for (CommandDef def : definitions.values()) {
                if (def.isCmd() && def.getName().equals(cmdName)) {
                    found = def;
                    break;
                }
            }
        }
        if (found == null && includes != null) {
            for (CommandDefSet set : includes.values()) {
                CommandDef def = set.findDefinitionNoThrow(cmdName);
                if (def != null && def.isCmd()) {
                    found = def;
                    break;
                }
            }
        }
        if (found != null && found.isCmd()) {
            return found;
        }
        return null;
    }

    // Returns a direct include by name first, otherwise searches deeper; the receiver itself is
    // never matched, and a set with no includes gives null.
    public CommandDefSet getCommandSet(String cmdSetName) {
        if (includes == null) {
            return null;
        }
        if (includes.containsKey(cmdSetName)) {
            return includes.get(cmdSetName);
        }
        for (CommandDefSet set : includes.values()) {
            CommandDefSet subSet = set.getCommandSet(cmdSetName);
            if (subSet != null) {
                return subSet;
            }
        }
        return null;
    }

    // A later set with the same name replaces the earlier entry.
    public void add(CommandDefSet set) {
        logger.fine("New command set: " + set.getName());
        if (includes == null) {
            includes = new HashMap<>();
        }
        includes.put(set.getName(), set);
    }

    // Routes by isCmd into commands or answers, creating the map on first use; an existing id is
    // overwritten.
    public void add(CommandDef def) {
        if (def.isCmd()) {
            logger.fine("New command def: " + def);
            if (commands == null) {
                commands = new HashMap<>();
            }
            commands.put(def.getId(), def);
        } else {
            logger.fine("New answer def: " + def);
            if (answers == null) {
                answers = new HashMap<>();
            }
            answers.put(def.getId(), def);
        }
    }

    // Canonicalizes the directory; if that fails the error is logged and paths resolve against the
    // working directory instead.
    public static void setBaseDir(String dir) {
        if (dir != null) {
            try {
                baseDir = new File(dir).getCanonicalFile();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "", e);
                baseDir = null;
            }
        } else {
            baseDir = null;
        }
    }

    // Synchronized on the class so two threads cannot interleave pushes on the shared stack;
    // nested calls from include parsing re-enter the same lock.
    public static synchronized CommandDefSet create(String pathStr) throws IOException {
        // e.g. 'common/core.xml' becomes 'common/core', so both spellings reach the same cached
        // set and file.
        if (pathStr.endsWith(".xml")) {
            pathStr = pathStr.substring(0, pathStr.length() - ".xml".length());
        }
        // This call must stay before peek(): it initializes CommandDefs, whose masterSet
        // constructor pushes the bottom entry, and peek() on an empty stack would throw
        // EmptyStackException.
        CommandDefSet set = CommandDefs.getCommandSet(pathStr);
        CommandDefSet parent = includesStack.peek();
        if (set == null) {
            String mesg = "Parsing command manifest file: " + pathStr + "...";
            // Names starting with an uppercase letter log at INFO, others only at FINE.
            if (Character.isUpperCase(pathStr.charAt(0))) {
                logger.info(mesg);
            } else if (logger.isLoggable(Level.FINE)) {
                logger.fine(mesg);
            }

            File xmlSource;
            if (baseDir != null) {
                xmlSource = new File(baseDir, pathStr + ".xml").getAbsoluteFile();
            } else {
                xmlSource = new File(pathStr + ".xml").getAbsoluteFile();
            }

            // Records the stack height so the finally block pops only when the loader actually
            // pushed a new set, which a failure before construction would not.
            int depth = includesStack.size();
            try {
                // An existing .xml file wins; otherwise pathStr itself is parsed in the text
                // format.
                if (xmlSource.exists()) {
                    set = loadXml(xmlSource);
                } else {
                    set = loadOld(pathStr);
                }
            } catch (IOException e) {
                logger.severe("Error loading command manifest file: " + pathStr + ": " + e);
                throw e;
            } finally {
                // Removes the set pushed by its constructor during loading, if one was built, so
                // the parent is on top again.
                if (includesStack.size() > depth) {
                    includesStack.pop();
                }
            }
        }
        // Cached or new, the set inherits the parent's client flag and is attached to the parent,
        // replacing any entry of the same name.
        set.setIsClient(parent.isClient());
        parent.add(set);
        return set;
    }

    // Top of the shared stack: during loadOld this is the set being parsed.
    public static CommandDefSet current() {
        return includesStack.peek();
    }

    // The constructor pushes the new empty set, so it is current() while parser.root() runs; the
    // set is returned after the whole file is parsed.
    private static CommandDefSet loadOld(String pathStr) throws IOException {
        CommandDefSet set = new CommandDefSet(pathStr);
        logger.fine("Loading command definitions: " + set.path.getName());
        CharStream inputStream = new ANTLRFileStream(set.path.getAbsolutePath());
        CommandsLexer lexer = new CommandsLexer(inputStream);
        CommandsParser parser = new CommandsParser(new CommonTokenStream(lexer));
        parser.root();
        return set;
    }

    // JAXB and StAX failures are wrapped in IOException so create() handles a single failure type;
    // the reader is closed either way.
    private static CommandDefSet loadXml(File source) throws IOException {
        try (Reader reader = new FileReader(source)) {
            CommandDefSet set = loadXmlFromReader(reader);
            set.path = source;
            return set;
        } catch (JAXBException | XMLStreamException e) {
            throw new IOException(e);
        }
    }

    // Stamps each definition with the set's name, which the name attribute has supplied by the end
    // of unmarshalling.
    private static CommandDefSet loadXmlFromReader(Reader reader) throws JAXBException, XMLStreamException {
        CommandDefSet set = (CommandDefSet) JAXBMarshaller.unmarshall(reader, CommandDefSet.class, CommandDef.class);
        if (set.commands != null) {
            for (CommandDef def : set.commands.values()) {
                def.setManifest(set.getName());
            }
        }
        if (set.answers != null) {
            for (CommandDef def : set.answers.values()) {
                def.setManifest(set.getName());
            }
        }
        return set;
    }

    // Own definitions only, commands then answers, unsorted; includes are not visited.
    public Collection<CommandDef> definitions() {
        List<CommandDef> definitions = new ArrayList<>();
        if (commands != null) {
            definitions.addAll(commands.values());
        }
        if (answers != null) {
            definitions.addAll(answers.values());
        }
        return definitions;
    }

    // The include map's values view, or an empty list when there are none.
    public Collection<CommandDefSet> includes() {
        if (includes != null) {
            return includes.values();
        }
        return EMPTY_INCLUDES;
    }

    // Recurses through all includes and sorts by name; with includeModCmds false, commands
    // reporting isModifying are left out, while answers are always kept.
    public Collection<CommandDef> allDefinitions(boolean includeModCmds) {
        List<CommandDef> list = new ArrayList<>();
        if (commands != null) {
            for (CommandDef def : commands.values()) {
                if (!includeModCmds && def.isModifying()) {
                    continue;
                }
                list.add(def);
            }
        }
        if (answers != null) {
            list.addAll(answers.values());
        }
        if (includes != null) {
            for (CommandDefSet set : includes.values()) {
                list.addAll(set.allDefinitions(includeModCmds));
            }
        }
        Collections.sort(list, nameComparator);
        return list;
    }

    @Override
    public String toString() {
        return getName();
    }

    // JAXB stuff
    private String[] getIncludeNames() {
        if (includes == null) {
            return null;
        }
        return includes.keySet().toArray(new String[0]);
    }

    // Each name is found or loaded through create(), which already adds it to the set being
    // unmarshalled as the top of the stack; a failing include is logged and skipped so the rest of
    // the manifest still loads.
    @XmlElement(name = "include")
    private void setIncludeNames(String[] arr) {
        if (includes == null) {
            includes = new HashMap<>();
        }
        if (arr != null) {
            for (String setName : arr) {
                try {
                    CommandDefSet set = create(setName);
                    includes.put(set.getName(), set);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
            }
        }
    }

    private CommandDef[] getCommands() {
        if (commands == null) {
            return null;
        }
        return commands.values().toArray(new CommandDef[0]);
    }

    // Forces isCmd true because the element type decides direction; entries with the same id keep
    // the last one.
    @XmlElement(name = "command")
    private void setCommands(CommandDef[] arr) {
        if (commands == null && arr != null) {
            commands = new HashMap<>(arr.length);
        }
        if (arr != null) {
            for (CommandDef def : arr) {
                def.setCmd(true);
                commands.put(def.getId(), def);
            }
        }
    }

    private CommandDef[] getAnswers() {
        if (answers == null) {
            return null;
        }
        return answers.values().toArray(new CommandDef[0]);
    }

    // Same as setCommands, with isCmd forced false.
    @XmlElement(name = "answer")
    private void setAnswers(CommandDef[] arr) {
        if (answers == null && arr != null) {
            answers = new HashMap<>(arr.length);
        }
        if (arr != null) {
            for (CommandDef def : arr) {
                def.setCmd(false);
                answers.put(def.getId(), def);
            }
        }
    }

}
