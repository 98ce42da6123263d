/*
 * Keeps session properties in the inherited configProps and writes them back to the session file.
 * setProperty and removeProperty mark the session dirty only when a value really changes. When
 * asked, they arm a single two-minute timer that calls save on a daemon thread. save writes the
 * file only if dirty and then allows a new timer to be armed. Every mutating method and save
 * synchronize on the instance, so the timer thread and callers do not interleave.
 */
package psi.bioreactor.core.config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session properties stored in a file. Changes mark the session dirty and may schedule
 * a delayed save.
 */
public class Session extends Config {

    private static final Logger logger = Logger.getLogger(Session.class.getName());

    /**
     * Set by any real change and cleared only by a successful write, so a failed save leaves it
     * set and the next save tries again.
     */
    private boolean dirty = false;
    private Timer sessionSaver;
    /**
     * True while a save task is pending, so a burst of changes schedules only one timer.
     */
    private volatile boolean scheduled;
    
    public Session(String fileName) {
        super(fileName);
    }

    // ------------------------------------------------------------
    public synchronized void removeProperty(String name, boolean notifyDirty) {
        Object old = configProps.remove(name);
        if (old != null) {
            dirty = true;
            if (notifyDirty) {
                startSessionSaver();
            }
        }
    }

    public synchronized void setProperty(String name, Object value, boolean notifyDirty) {
        final String oldVal, newVal;
        if (value == null) {
            // A null value removes the key, and it counts as a change only if something was stored
            // there.
            oldVal = (String) configProps.remove(name);
            newVal = null;
        } else if (value instanceof Double) {
            oldVal = configProps.getProperty(name);
            // Doubles are written in US format without grouping, so 12345.5 is stored as "12345.5"
            // rather than "12,345.5", and 2.0 becomes "2".
            final NumberFormat fmt = NumberFormat.getNumberInstance(Locale.US);
            fmt.setGroupingUsed(false);
            fmt.setMaximumFractionDigits(Integer.MAX_VALUE);
            newVal = fmt.format(value);
            configProps.setProperty(name, newVal);
        } else {
            newVal = value.toString();
            oldVal = configProps.getProperty(name);
            configProps.setProperty(name, newVal);
        }
        
        boolean eq = Objects.equals(newVal, oldVal);
        if (!eq) {
            dirty = true;
            if (notifyDirty) {
                startSessionSaver();
            }
        }
    }

    // ------------------------------------------------------------------------
    synchronized void startSessionSaver() {
        if (sessionSaver == null) {
            sessionSaver = new Timer("session-saver", true);
        }
        if (!scheduled) {
            try {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        save();
                    }
                };
                sessionSaver.schedule(task, 120000L);
                scheduled = true;
            } catch (IllegalStateException e) { // Timer cancelled etc.
                logger.warning("Session dirty timer: " + e);
            }
        }
    }

    public synchronized void save() {
        if (dirty) {
            final File file = new File(getFileName());
            try (Writer out = new FileWriter(file)) {
                configProps.store(out, "Note that this file is generated.");
                dirty = false;
                logger.info("Session file was saved: " + file.getAbsolutePath());
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Error saving session", e);
            }
        }
        scheduled = false;
    }
}
