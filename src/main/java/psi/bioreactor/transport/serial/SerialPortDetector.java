package psi.bioreactor.transport.serial;

import static psi.bioreactor.core.module.ModuleState.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListenerRegistry;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.watchdog.IWatchDog;

/**
 * Polls portNamePath for names matching portNamePattern and emits one "created" or "destroyed"
 * status event per change; a scan runs once in startup() and then from its own thread.
 */
public class SerialPortDetector extends StatusListenerRegistry implements Runnable, psi.bioreactor.core.module.Module {
    private static final Logger logger = Logger.getLogger(SerialPortDetector.class.getName());

    private volatile ModuleState state = START_PENDING;

    private String key = "serial-port-detector";
    private String portNamePath;
    private Pattern portNamePattern;
    /**
     * Always sorted ascending, because the binarySearch calls in detectPorts() and portRemoved()
     * require it. The array is replaced as a whole, never edited in place.
     */
    private String[] lastPortNames;
    private IWatchDog watchDog;

    /**
     * @param portNamePath  path where serial ports are looked up
     * @param portNamePattern allowed port names, e.g. "tty.usb*", "COM1"
     */
    public SerialPortDetector(String portNamePath, Pattern portNamePattern, IWatchDog watchDog) {
        this.portNamePath = portNamePath;
        this.portNamePattern = portNamePattern;
        // Starting empty makes the first scan report every present port as "created".
        this.lastPortNames = new String[0];
        this.watchDog = watchDog;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ModuleState state() {
        return state;
    }

    @Override
    public void startup() throws ModuleException {
        logger.info(key + " startup...");

        // detect existing ports (so we have sorted names for binary search)
        detectPorts();
        logger.info("Detected serial ports: " + Arrays.toString(lastPortNames));

        // schedule thread for dynamic detection
        (new Thread(this, key)).start();
    }

    @Override
    public void shutdown() throws ModuleException {
        logger.info(key + " shutdown...");
        // Only requests the stop; the thread sees it within one 500 ms sleep, unregisters from the
        // watchdog and then sets STOPPED.
        state = STOP_PENDING;
    }

    /**
     * Scan serial ports.
     */
    @Override
    public void run() {
        state = STARTED;
        logger.info("Thread started");

        // periodically scan serial ports
        int count = 0;
        // The watchdog timeout is 5 s; alive() is called on every 500 ms pass, well inside it.
        if (watchDog != null) watchDog.register(getKey(), 5*1000);
        while (state == STARTED) {
            if (watchDog != null) watchDog.alive(getKey());
            // Setting the state ends the loop; the sleep below also throws at once while the
            // interrupt flag is set.
            if (Thread.currentThread().isInterrupted()) {
                logger.log(Level.SEVERE, "Thread interrupt requested");
                state = STOP_PENDING;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                logger.warning("Interrupted");
                state = STOP_PENDING;
                break;
            }
            // check ports only every few iterations
            if (count++ <= 6)
                continue;
            else
                count = 0;

            // Reached on every eighth pass: count 0..6 continues and the pass that sees 7 resets
            // it, so ports are rescanned about every 4 s. The state is checked again because
            // shutdown may have arrived during the sleep.
            if (state == STARTED) {
                try {
                    detectPorts();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            }
        }
        if (watchDog != null) watchDog.unregister(getKey());
        state = STOPPED;
        logger.info("Thread stopped");
    }

    /**
     * Retrieve port names and create/destroy connections as needed.
     */
    private void detectPorts() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Detecting serial ports");
        }

        List<String> added = null;
        List<String> removed = null;

        // Only the comparison and the swap of lastPortNames hold the lock; events go out after it
        // is released.
        synchronized (this) { // sync only for portNames!
            // [1] retrieve current port names
            String[] newNames = SerialClient.getPortNames(portNamePath, portNamePattern);

            // Sorts the returned array in place so it can be searched and stored as the new sorted
            // lastPortNames.
            Arrays.sort(newNames);

            // [2] new port names
            for (String portName : newNames) {
                int idx = Arrays.binarySearch(lastPortNames, portName); // sorted
                if (idx < 0) {
                    logger.info("Serial port added: " + portName);
                    if (added == null)
                        added = new ArrayList<>();
                    added.add(portName);
                }
            }

            // [3] removed port names
            for (String portName : lastPortNames) {
                int idx = Arrays.binarySearch(newNames, portName); // sorted
                if (idx < 0) {
                    logger.info("Serial port removed: " + portName);
                    if (removed == null)
                        removed = new ArrayList<>();
                    removed.add(portName);
                }
            }

            // [4] update
            lastPortNames = newNames;
        } // synchronized

        // notify about deleted ports *after* they are removed from port names
        // (so id searched in portNames does not find it during new connection attempt)
        if (removed != null) {
            // Removals are sent before additions.
            for (String portName : removed) {
                notifyChanged(new StatusEvent(this, "destroyed", portName));
            }
        }

        // notify about added ports *after* they are added to portNames
        // (so id searched in portNames does find it during new connection attempt)
        if (added != null) {
            for (String portName : added) {
                notifyChanged(new StatusEvent(this, "created", portName));
            }
        }
    }

    /**
     * Call this from connection is port failed to open. Connection knows the real
     * problem so it can solve it better. In some cases port is not completely broken
     * so we should close it, but we should not try to open it repeatedly as we do
     * with serial port failure.
     */
    synchronized
    public void portRemoved(Object port) {
        // Keys that are not Strings are ignored without logging.
        if (!(port instanceof String))
            return;
        int idx = Arrays.binarySearch(lastPortNames, port); // sorted
        if (idx >= 0) {
            // Drops one entry and keeps the order, e.g. ["A","B","C"] with idx 1 gives ["A","C"].
            // If the system still lists the port, the next scan reports it as "created" again.
            String[] newNames = new String[lastPortNames.length-1];
            if (idx > 0)
                System.arraycopy(lastPortNames, 0, newNames, 0, idx);
            if (idx + 1 < lastPortNames.length)
                System.arraycopy(lastPortNames, idx + 1, newNames, idx, lastPortNames.length - (idx + 1));
            lastPortNames = newNames;
            logger.info("Serial port removed: " + port);
        }
        else {
            logger.severe("Serial port NOT removed: " + port + " in " + Arrays.deepToString(lastPortNames));
        }
    }
}
