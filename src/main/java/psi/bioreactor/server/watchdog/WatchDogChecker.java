/*
 * Base for periodic checks run by the watchdog loop. check is offered the current time on every
 * pass, runs doCheck only once the period has elapsed since the last run, either inline or on the
 * watchdog's pool, and returns how long that took.
 */
package psi.bioreactor.server.watchdog;

import java.util.logging.Logger;

public abstract class WatchDogChecker {

    private final static Logger logger = Logger.getLogger(WatchDogChecker.class.getName());

    private long lastCheckMs;
    private int checkPeriodMs;
    private boolean async;

    public WatchDogChecker(boolean checkImmediately, int periodMs, boolean async) {
        this.checkPeriodMs = periodMs;
        this.async = async;

        // Zero makes the first pass fire at once; otherwise the first run waits a full period.
        if (checkImmediately) {
            lastCheckMs = 0;
        } else {
            lastCheckMs = System.currentTimeMillis();
        }
    }

    public synchronized void setLastCheck(long timeMs) {
        lastCheckMs = timeMs;
    }

    public synchronized void addDelay(long delay) {
        lastCheckMs += delay;
    }

    protected synchronized boolean performCheck(long timeMs) {
        // A period of zero or less disables the check; e.g. with period 600,000 and last check
        // 1,000, the check fires at time 601,000 or later.
        return checkPeriodMs > 0 && timeMs - lastCheckMs >= checkPeriodMs;
    }

    long check(final WatchDog dog, long timeMs) {
        if (!performCheck(timeMs)) {
            return 0;
        }

        long t1 = System.currentTimeMillis();

        try {
            if (isAsync()) {
                doCheckAsync(dog, timeMs);
            } else {
                doCheck(dog, timeMs);
            }
        } catch (Exception e) {
            logger.severe("Watchdog checker failed: " + e);
        }

        long t2 = System.currentTimeMillis();

        synchronized (this) {
            // Recorded even when doCheck threw, so a failing check waits a full period before
            // retrying; for asynchronous checks the returned time covers only the hand-off to the
            // pool.
            lastCheckMs = timeMs;
        }

        return t2 - t1;
    }

    public boolean isAsync() {
        return async;
    }

    protected abstract void doCheck(WatchDog dog, long timeMs);

    protected final void doCheckAsync(final WatchDog dog, final long timeMs) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                doCheck(dog, timeMs);
            }
        };
        dog.addAsyncTask(r);
    }
}
