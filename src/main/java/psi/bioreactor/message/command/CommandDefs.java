/*
 * Static registry over a master CommandDefSet that roots every loaded manifest tree. initialize()
 * records the manifests directory and client flag once, loadAll() walks that directory and loads
 * each file through CommandDefSet.create(), and lookups such as getCommandSet() and isClient()
 * read from the master set. It also classifies message ids into events and errors and turns error
 * answers into text.
 */
package psi.bioreactor.message.command;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParam;

public final class CommandDefs {

    private static final Logger logger = Logger.getLogger(CommandDefs.class.getName());
    public static final short EVENT_START = 10000;
    public static final short EVENT_END = 12000;
    public static final short ERROR_START = 130;
    public static final short ERROR_END = 1000;
    /**
     * Named '.', this set is pushed onto CommandDefSet's stack during class initialization and
     * stays at its bottom, so top-level create() calls attach their sets here; its client flag
     * decides which map lookups search.
     */
    static CommandDefSet masterSet = new CommandDefSet(".");

    /**
     * Both bounds are inclusive: 10000 and 12000 are events, 12001 is not.
     */
    public static boolean isEvent(int id) {
        return id >= EVENT_START && id <= EVENT_END;
    }

    /**
     * Negative ids and 130 through 999 count as errors, except 400 and 700; e.g. 200 is an error,
     * 1000 is not, and UNKNOWN_ID -1 is.
     */
    public static boolean isError(int id) {
        return id < 0
                || (id >= ERROR_START && id < ERROR_END && id != 400 && id != 700);
    }

    public static boolean isLostResponse(psi.bioreactor.message.command.Command answer) {
        return answer.isLostResponse();
    }

    /**
     * Known ids map to fixed text, 500 appending its first int parameter; other ids use the first
     * parameter as a string when present and readable, else 'Unknown error' with the id.
     */
    public static String getError(Command answer) {
        if (answer == null) {
            return null;
        }
        switch (answer.getId()) {
            case 140:
                return "Lost response";
            case 200:
                return "No such command";
            case 201:
                return "Malformed struct";
            case 300:
                return "EEPROM read/write error";
            case 301:
                return "Unsupported serial speed";
            case 302:
                return "No such component";
            case 303:
                return "Overflow";
            case 304:
                return "No sensor";
            case 305:
                return "Not calibrated";
            case 306:
                return "Calc error";
            case 307:
                return "Out of range";
            case 310:
                return "Fram error";
            case 311:
                return "Protocol running";
            case 500:
                return "I2C communication error " + answer.getIntParam(0);
            case 600:
                return "Program write error";
            case 601:
                return "Program not loaded";
            case 701:
                return "ABS mode selected";
            default:
                if (answer.paramCount() > 0) {
                    try {
                        return answer.getStringParam(0);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                return "Unknown error " + answer.getId();
        }
    }

    /**
     * The int id is narrowed to short, so values outside the short range wrap before lookup.
     */
    public static CommandDef getCommandDefById(CommandDefSet set, int id) throws CommandUnsupportedException {
        return set.getDefinition((short) id, true);
    }

    public static CommandDef getResponseDefById(CommandDefSet set, int id) throws CommandUnsupportedException {
        return set.getDefinition((short) id, false);
    }

    /**
     * Only the master set's direct includes, not the whole tree.
     */
    public static Collection<CommandDefSet> manifests() {
        return masterSet.includes();
    }

    public static CommandDefSet getCommandSet(String cmdSetName) {
        return masterSet.getCommandSet(cmdSetName);
    }

    /**
     * Each call goes through create(): an already loaded set is found instead of reparsed, but is
     * attached again to the set on top of the stack.
     */
    public static CommandDefSet coreSet() throws IOException {
        return CommandDefSet.create("common/core");
    }

    public static CommandDefSet userlandSet() throws IOException {
        return CommandDefSet.create("userland/core");
    }

    public static CommandDefSet baseSet() throws IOException {
        return CommandDefSet.create("base");
    }

    public static boolean isClient() {
        return masterSet.isClient();
    }

    private static String manifestsDir;
    private static boolean initialized;

    /**
     * Only the first call has effect; the flag is set in finally so even a failing first call
     * blocks later ones.
     */
    public static synchronized void initialize(String manifestsDirP, boolean isClient) {
        if (initialized) {
            return;
        }
        masterSet.setIsClient(isClient);
        manifestsDir = manifestsDirP;
        try {
            File dir = new File(manifestsDir).getAbsoluteFile();
            logger.info("Loading command manifests from " + manifestsDir + "...");
            CommandDefSet.setBaseDir(dir.getAbsolutePath());
        } finally {
            initialized = true;
        }
    }

    public static void loadAll() {
        loadAll(manifestsDirFile());
    }

    /**
     * Falls back to the absolute path when canonicalizing fails.
     */
    private static File manifestsDirFile() {
        File dir = new File(manifestsDir).getAbsoluteFile();
        try {
            dir = dir.getCanonicalFile();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "", e);
        }
        return dir;
    }

    /**
     * Depth-first over subdirectories; every regular file goes to parseCommandDef whatever its
     * extension, and an unlistable directory is only logged.
     */
    private static void loadAll(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File entry : files) {
                if (entry.isFile()) {
                    parseCommandDef(entry);
                } else if (entry.isDirectory()) {
                    loadAll(entry);
                }
            }
        } else {
            logger.warning("No command manifests found in " + dir);
        }
    }

    public static synchronized void parseCommandDef(File entry) {
        // Builds the name relative to the canonical manifests dir through URIs, e.g. a file at
        // common/core.xml gives 'common/core.xml', which create() strips to 'common/core'; a file
        // such as foo.txt has no foo.txt.xml beside it, so it is parsed in the text format.
        String defName = manifestsDirFile().toURI().relativize(entry.toURI()).getPath().replace(File.separatorChar, '/');

        logger.info("Parsing command def file: " + defName + "...");
        try {
            CommandDefSet.create(defName);
        } catch (IOException e) {
            // Errors are only logged so one bad file does not stop loadAll.
            logger.log(Level.SEVERE, "CommandDefSet.create", e);
        }
    }

    public static final short UNKNOWN_ID = -1;
    /**
     * Command definition with id -1, named 'unknown' and without params.
     */
    public static final CommandDef UNKNOWN_CMD = new CommandDef(UNKNOWN_ID, "unknown", true, (CommandParam[]) null);

}
