/*
 * Checker that, when run, asks the server's license manager whether the license has expired.
 */
package psi.bioreactor.server.watchdog;

import psi.bioreactor.server.Server;

class LicenseChecker extends WatchDogChecker {

	LicenseChecker(int periodMs) {
		super(false, periodMs, false);
	}

	@Override
	public void doCheck(WatchDog dog, long timeMs) {
		if (Server.getLicenseMgr().isExpired()) {
		}
	}

}
