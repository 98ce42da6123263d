/*
 * Tracks heartbeats from registered server threads and reports any thread that stays silent longer
 * than its own timeout. register stores the timeout and starts the clock, alive refreshes the
 * time, and doCheck compares each time with the check time. Both maps change together under the
 * lastAliveTimes lock, so each source with a time also has a timeout. A dead source is marked -1,
 * so it is reported once and stays that way until alive revives it.
 */
package psi.bioreactor.server.watchdog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;

class AlivesChecker extends WatchDogChecker {
	private final Map<String,Long> lastAliveTimes = Collections.synchronizedMap(new HashMap<String,Long>());
	private final Map<String,Long> timeouts = Collections.synchronizedMap(new HashMap<String,Long>());


	AlivesChecker(int periodMs) {
		super(true, periodMs, false);
	}

	@Override
	protected void doCheck(WatchDog dog, long time) {
		synchronized (lastAliveTimes) {
			Iterator<Map.Entry<String,Long>> it = lastAliveTimes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,Long> entry = it.next();
				long lastTime = entry.getValue();
				// A source is dead after more than its registered timeout of silence, e.g. timeout
				// 60000, last beat 10000, check at 70001. lastTime > 0 skips sources already marked -1.
				if (lastTime > 0 && time - lastTime > timeouts.get(entry.getKey())) {
					String msg = "WatchDog: server thread "+entry.getKey()+" is DEAD";
					Server.logEvent(WatchDog.logger, Level.SEVERE, "watchdog", msg);
					dog.notifyUser("watchdog", WatchDogEventType.CRITICAL, msg);
					// Replacing the value of an existing key is not a structural change, so the
					// iteration above goes on without a ConcurrentModificationException.
					lastAliveTimes.put(entry.getKey(), -1L);
				}
			}
		}
	}

	public void register(String source, long timeoutMs) {
		synchronized (lastAliveTimes) {
			timeouts.put(source, timeoutMs);
			lastAliveTimes.put(source, System.currentTimeMillis());
		}
	}

	public void unregister(String source) {
		synchronized (lastAliveTimes) {
			lastAliveTimes.remove(source);
			timeouts.remove(source);
		}
	}

	public void alive(String source) {
		synchronized (lastAliveTimes) {
			Long lastTime = lastAliveTimes.get(source);
			// Beats from unregistered sources are ignored, so alive can never add a source that
			// has no timeout.
			if (lastTime != null) {
				if (lastTime == -1) {
					String msg = source+" thread is ALIVE again";
					Server.logEvent(WatchDog.logger, Level.INFO, "watchdog", msg);
				}
				lastAliveTimes.put(source, System.currentTimeMillis());
			}
		}
	}
}
