package psi.bioreactor.core.gui.scripting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.gui.FileChooser;
import psi.bioreactor.core.utils.DialogUtils;

/**
 * Static helpers that share one lazily created chooser for script files.
 */
public class ScriptFileUtils {
    private static final Logger logger = Logger.getLogger(ScriptFileUtils.class.getName());
    /** Base directory containing the scripts directory */
    private static File initDir;
    /** Configuration key */
    private static String configKey;
    /** Script file chooser */
    private static FileChooser fileChooser;

    /**
     * Must be called before the first dialog. The chooser is built once from these values, so
     * later calls do not change it.
     */
    public static synchronized void initialize(File initDirP, String configKeyP) {
        initDir = initDirP;
        configKey = configKeyP;
    }

    /**
     * Let the user select an existing script file to open.
     * @return The selected file, or null if none
     */
    public static File selectFile() {
        File file = fileChooser().selectOpenFile(".js");
        // Only an existing regular file is returned. A typed name that does not exist gives null.
        if (file != null && file.exists() && file.isFile()) {
            return file;
        }
        return null;
    }

    /**
     * Save file.
     * @param file File to save (if not null)
     * @param src String to save
     * @throws IOException in case of failure
     */
    public static void saveFile(File file, String src) throws IOException {
        if (file != null) {
            // FileWriter replaces the whole file and uses the platform default charset.
            try (BufferedWriter w = new BufferedWriter(new FileWriter(file))) {
                w.write(src);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Error saving file", e);
                // Logged here and rethrown, so callers may log it a second time.
                throw e;
            }
        }
    }

    public static File saveToFile(String src) throws IOException {
        // Null when the user cancels. saveFile() then writes nothing and null is returned.
        File file = fileChooser().selectSaveFile(".js");
        saveFile(file, src);
        return file;
    }

    /**
     * Lazily create the script file chooser.
     * @return The file chooser
     */
    private static FileChooser fileChooser() {
        // Uses the same lock as initialize().
        synchronized (ScriptFileUtils.class) {
            if (fileChooser == null) {
                // A null initDir gives a relative "scripts" path.
                File scriptsDir = new File(initDir, "scripts");
                fileChooser = new FileChooser(configKey, "script", scriptsDir, DialogUtils.getParent());
            }
        }
        return fileChooser;
    }
}
