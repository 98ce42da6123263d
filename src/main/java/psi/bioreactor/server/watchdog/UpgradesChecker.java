/*
 * Runs the server's software upgrade check and then its firmware upgrade check, taking each
 * checker from the server subsystem on every run.
 */
package psi.bioreactor.server.watchdog;

import psi.bioreactor.server.Server;
import psi.bioreactor.server.ServerSubSystem;
import psi.bioreactor.server.firmware.FwUpgradesChecker;
import psi.bioreactor.server.upgrade.UpgradeChecker;

class UpgradesChecker extends WatchDogChecker {

	UpgradesChecker(int periodMs) {
		super(true, periodMs, true);
	}

	@Override
	public void doCheck(WatchDog dog, long timeMs) {
		ServerSubSystem serverSys = Server.getInstance().getServerSubSystem();
		UpgradeChecker upgradeChecker = serverSys.getUpgradeChecker();
		// Either checker may be absent; a null one is skipped without affecting the other.
		if (upgradeChecker != null) {
			upgradeChecker.checkForUpgradesSync(null, true, true);
		}
		FwUpgradesChecker fwUpgradeChecker = serverSys.getFwUpgradeChecker();
		if (fwUpgradeChecker != null) {
			fwUpgradeChecker.checkForUpgradesSync(null);
		}
	}

}
