/*
 * Runs one background loop that forwards queued user notifications by e-mail and drives a fixed
 * list of seven periodic checkers, with AlivesChecker also tracking the sources registered through
 * this class. The constructor builds the checkers and a daemon thread pool. startup then spawns a
 * thread that, about every 500 ms, takes at most one queued event, mails it, and offers the
 * current time to every checker. The time spent mailing and the time each check reports are passed
 * to the AlivesChecker's addDelay. Asynchronous checkers run their work on the pool through
 * addAsyncTask, and shutdown ends the loop by setting STOP_PENDING.
 */
package psi.bioreactor.server.watchdog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.watchdog.IWatchDog;
import psi.bioreactor.core.watchdog.WatchDogEvent;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;

public class WatchDog implements IWatchDog {

    final static Logger logger = Logger.getLogger(WatchDog.class.getName());

    /**
     * Period of the AlivesChecker and the default timeout for register(source): 60 × 1000 = 60,000
     * ms.
     */
    final static int WATCHDOG_CHECK_PERIOD_MS = 60 * 1000;
    
    private final static int POWER_CHECK_PERIOD_MS = 10 * 60 * 1000;
    private final static int UPGRADE_CHECK_PERIOD_HOURS = 24;
    private final static int DB_BACKUP_PERIOD_DAYS = 10;
    private final static int LICENSE_CHECK_PERIOD_MS = 24 * 3600 * 1000;
    private final static int FREE_SPACE_CHECK_PERIOD_MS = 10 * 60 * 1000;
    private final static int WEB_REGISTRY_PING_PERIOD_MS = 15 * 60 * 1000;
    
    final static long DEAD_TIME = -1L;

    /**
     * Written both by the loop thread and by shutdown callers; volatile so the loop's while test
     * sees STOP_PENDING without taking the lock.
     */
    private volatile ModuleState state;

    private final BlockingQueue<WatchDogEvent> events = new LinkedBlockingQueue<>();

    private AlivesChecker alivesChecker;
    private List<WatchDogChecker> checkers;
    private ExecutorService threadPool;
    
    private SendMail sendMail;

    public WatchDog() {
        // Daemon threads, so asynchronous checks still running cannot keep the JVM alive; threads
        // are created on demand and reused.
        this.threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "wd-check");
                t.setDaemon(true);
                return t;
            }
        });

        if (Server.hasFeature(Feature.EMAILS)) {
            this.sendMail = new SendMail();
        }
        
        ConfigSession cfg = ConfigSession.getInstance();
                
        checkers = new ArrayList<>();
        alivesChecker = new AlivesChecker(WATCHDOG_CHECK_PERIOD_MS);
        checkers.add(alivesChecker);
        checkers.add(new FreeSpaceChecker(FREE_SPACE_CHECK_PERIOD_MS));
        checkers.add(new LicenseChecker(LICENSE_CHECK_PERIOD_MS));
        checkers.add(new BatteryChecker(POWER_CHECK_PERIOD_MS));
        checkers.add(new WebRegistryPinger(WEB_REGISTRY_PING_PERIOD_MS));

        // The config value is in hours; the default 24 gives 3600 × 1000 × 24 = 86,400,000 ms.
        int upgradeCheckPeriodMs = 3600 * 1000 * cfg.getIntProperty("upgrade.checkerPeriodHours", UPGRADE_CHECK_PERIOD_HOURS);
        checkers.add(new UpgradesChecker(upgradeCheckPeriodMs));
        
        // The config value is in days; the default 10 gives 24 × 3600 × 1000 × 10 = 864,000,000
        // ms.
        int dbBackupPeriodMs = 24 * 3600 * 1000 * cfg.getIntProperty("db.backupPeriodDays", DB_BACKUP_PERIOD_DAYS);
        checkers.add(new DbBackupChecker(dbBackupPeriodMs));
    }

    /**
     * Returns the first checker, in construction order, whose class is checkerClass or a subclass
     * of it, or null when none matches; the unchecked cast follows from the isAssignableFrom test.
     */
    public <T extends WatchDogChecker> T getChecker(Class<T> checkerClass) {
        for (WatchDogChecker checker: checkers) {
            if (checkerClass.isAssignableFrom(checker.getClass())) {
                return (T)checker;
            }
        }
        return null;
    }

    @Override
    public void startup() {
        state = ModuleState.START_PENDING;

        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (sendMail != null) {
                    sendMail.startup();
                }

                logger.info("Watchdog started");

                // Shares the lock with shutdown: if shutdown already set STOP_PENDING, it is not
                // overwritten with STARTED and the loop below never runs.
                synchronized (WatchDog.this) {
                    if (state == ModuleState.START_PENDING) {
                        state = ModuleState.STARTED;
                    }
                }

                while (state == ModuleState.STARTED) {
                    // An interrupt request becomes STOP_PENDING; the rest of this pass still runs
                    // and the while test then ends the loop.
                    if (Thread.currentThread().isInterrupted()) {
                        logger.log(Level.SEVERE, "Thread interrupt requested");
                        state = ModuleState.STOP_PENDING;
                    }

                    WatchDogEvent event;
                    try {
                        // The 500 ms wait bounds how late a checker fires and how long a shutdown
                        // takes to be noticed; an interrupt during the wait stops the loop at
                        // once.
                        event = events.poll(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        logger.severe("Watchdog thread interrupted");
                        state = ModuleState.STOP_PENDING;
                        break;
                    }

                    if (event != null && sendMail != null) {
                        long t1 = System.currentTimeMillis();
                        sendMail.sendMail(event);
                        long t2 = System.currentTimeMillis();
                        alivesChecker.addDelay(t2 - t1);
                    }

                    long time = System.currentTimeMillis();
                    for (WatchDogChecker checker: checkers) {
                        long delay = checker.check(WatchDog.this, time);
                        alivesChecker.addDelay(delay);
                    }
                }

                state = ModuleState.STOPPED;
                logger.info("Watchdog finished");
            }
        };
        Thread thr = new Thread(run, "watch-dog");
        thr.start();
    }

    @Override
    public void shutdown() {
        // Same lock as the start-up block in the loop thread, so a shutdown racing with startup
        // prevails.
        synchronized (this) {
            state = ModuleState.STOP_PENDING;
        }

        if (sendMail != null) {
            sendMail.shutdown();
        }

        // The pool stops accepting tasks while the loop may still run for about 500 ms; an
        // asynchronous check firing then is rejected by execute, and WatchDogChecker.check catches
        // and logs that.
        threadPool.shutdown();
    }

    @Override
    public void register(String source) {
        register(source, WATCHDOG_CHECK_PERIOD_MS);
    }

    @Override
    public void register(String source, long timeoutMs) {
        alivesChecker.register(source, timeoutMs);
    }

    @Override
    public void unregister(String source) {
        alivesChecker.unregister(source);
    }

    @Override
    public void alive(String source) {
        alivesChecker.alive(source);
    }

    @Override
    public void notifyUser(String source, WatchDogEventType level, String message) {
        // Without the EMAILS feature the notification is discarded rather than queued.
        if (sendMail != null) {
            events.add(new WatchDogEvent(source, message, level));
        }
    }

    @Override
    public String getKey() {
        return "watchdog";
    }

    @Override
    public ModuleState state() {
        return state;
    }

    public SendMail getEmail() {
        return sendMail;
    }

    public void addAsyncTask(Runnable r) {
        threadPool.execute(r);
    }
}
