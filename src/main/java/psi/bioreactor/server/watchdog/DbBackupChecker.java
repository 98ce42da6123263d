/*
 * Runs the database user backup when the base schedule marks a check as due, limited to
 * early-morning local hours.
 */
package psi.bioreactor.server.watchdog;

import java.util.Calendar;

import psi.bioreactor.server.Server;

public class DbBackupChecker extends WatchDogChecker {

	DbBackupChecker(int periodMs) {
		super(false, periodMs, true);
	}

	@Override
	protected synchronized boolean performCheck(long timeMs) {
		boolean ret = super.performCheck(timeMs);
		if (ret) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timeMs);
			// Local hours 0 to 5 pass, so a due check at 04:30 runs the backup and one at 06:00 is
			// skipped.
			if (cal.get(Calendar.HOUR_OF_DAY) > 5) {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void doCheck(WatchDog dog, long timeMs) {
		Server.getInstance().getDb().userBackup(dog);
	}

}
