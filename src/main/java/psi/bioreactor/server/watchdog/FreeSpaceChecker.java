/*
 * Watches free space on the root filesystem and notifies the user when it drops below 1 GB
 * (warning) or 100 MB (severe), and again when it climbs back above 1 GB.
 */
package psi.bioreactor.server.watchdog;

import java.io.File;

import psi.bioreactor.core.watchdog.WatchDogEventType;

class FreeSpaceChecker extends WatchDogChecker {
	private static final long MEGABYTE = 1024l * 1024;
	private static final long GIGABYTE = 1024l * 1024 * 1024;

	private static final int SPACE_OK = 0;
	private static final int SPACE_WARNING = 1;
	private static final int SPACE_CRITICAL = 2;
	/**
	 * Last reported level. A message is sent only when the level rises or returns to OK: 500 MB
	 * warns, 50 MB is severe, 500 MB again just lowers the level silently, and 2 GB reports OK.
	 */
	private int spaceLevel = SPACE_OK;

	FreeSpaceChecker(int periodMs) {
		super(true, periodMs, false);
	}

	@Override
	public void doCheck(WatchDog dog, long timeMs) {
		File space = new File("/");
		if (space.getFreeSpace() < 100 * MEGABYTE) {
			if (spaceLevel < SPACE_CRITICAL) {
				String msg = "Less than 100MB free space";
				dog.notifyUser("watchdog", WatchDogEventType.SEVERE, msg);
				WatchDog.logger.warning(msg);
			}
			spaceLevel = SPACE_CRITICAL;
		} else if (space.getFreeSpace() < GIGABYTE) {
			if (spaceLevel < SPACE_WARNING) {
				String msg = "Less than 1GB free space";
				dog.notifyUser("watchdog", WatchDogEventType.WARNING, msg);
				WatchDog.logger.warning(msg);
			}
			spaceLevel = SPACE_WARNING;
		} else {
			if (spaceLevel != SPACE_OK) {
				String msg = "Free space OK";
				dog.notifyUser("watchdog", WatchDogEventType.INFO, msg);
				WatchDog.logger.info(msg);
			}
			spaceLevel = SPACE_OK;
		}
	}
}
