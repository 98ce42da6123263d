/*
 * Checks for software upgrades by running an external check script from the parent directory,
 * turning its output into package entries whose installed version is older than the candidate
 * version, and attaching each package's changelog. Results go to one client connection, or to all
 * of them when the connection id is null. checkForUpgradesSync is synchronized, so checks run one
 * at a time, while checkForUpgradesAsync and applyUpgrade do their work on daemon threads.
 * pendingUpgrades and errorMsg hold the last outcome, which the handle methods read to answer
 * client requests without running a new check.
 */
package psi.bioreactor.server.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import psi.bioreactor.core.upgrade.IUpgradeChecker;
import psi.bioreactor.core.upgrade.UpgradeInfo;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.ProcessRunner;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.ServerSubSystem;

public class UpgradeChecker implements IUpgradeChecker {

	private static final Logger logger = Logger.getLogger(UpgradeChecker.class.getName());

	private static String SW_CHECK;
	private static String SW_UPGRADE;
	private static String APT_GET;

	static {
		String operatingSystem = System.getProperty("os.name");
		if (operatingSystem.startsWith("Windows")) {
			APT_GET = "apt-get.bat";
			SW_CHECK = "swCheck.bat";
			SW_UPGRADE = "swUpgrade.bat";
		} else {
			APT_GET = "apt-get";
			SW_CHECK = "." + File.separator + "swCheck.bat";
			SW_UPGRADE = "." + File.separator + "swUpgrade.bat";
		}
	}

	/**
	 * Splits versions on dots and hyphens, so "1.2-3" gives the parts 1, 2 and 3.
	 */
	private static final String VERSION_SEP = "[\\.-]";

	private String errorMsg;
	/**
	 * Written by check threads and read by request handlers without holding the lock, hence
	 * volatile.
	 */
	private volatile List<UpgradeInfo> pendingUpgrades;
	/**
	 * Filled during one parse and assigned to pendingUpgrades only after the whole output has been
	 * read.
	 */
	private List<UpgradeInfo> parsedUpgrades;
	private long lastCheckTimeMs;
	private ServerSubSystem serverSys;
	/**
	 * Hash of the last upgrade description sent to the watchdog, used so that an unchanged list is
	 * not reported to users again.
	 */
	private int lastUpgradesHash;

	public UpgradeChecker(ServerSubSystem srvr) {
		serverSys = srvr;
		pendingUpgrades = new ArrayList<>();
	}

	public boolean hasUpgrades() {
		return pendingUpgrades != null && !pendingUpgrades.isEmpty();
	}

	/**
	 * Always sends an available or none packet, but notifies watchdog users only when the
	 * description text differs from the last one sent; two checks finding the same packages
	 * produce the same hash, so the second check sends no notice.
	 */
	private void upgradeNotify(final Object connId, boolean notifyUsers, boolean recurrent) {
		final boolean hasUpgrades = hasUpgrades();

		if (hasUpgrades) {
			upgradeNotifyAvailable(connId);
		} else {
			upgradeNotifyNone(connId, recurrent);
		}
		if (notifyUsers && hasUpgrades) {
			String descr = getDescription(pendingUpgrades);
			int hash = descr.hashCode();
			if (hash != lastUpgradesHash) {
				String body = "There is a SW upgrade available:\n" + descr;
				Server.getWatchDog().notifyUser("upgrade", WatchDogEventType.INFO, body);
				lastUpgradesHash = hash;
			}
		}
	}

	private String getDescription(List<UpgradeInfo> infosP) {
		if (infosP == null) {
			return "";
		}
		StringBuilder bld = new StringBuilder();
		for (UpgradeInfo info : infosP) {
			bld.append(info.toString()).append("\n");
		}
		return bld.toString();
	}

	private void upgradeNotifyAvailable(Object connId) {
		if (connId == null) {
			serverSys.sendPacketToAll("upgrade-available", true, pendingUpgrades, lastCheckTimeMs);
		} else {
			serverSys.sendPacket(connId, "upgrade-available", false, pendingUpgrades, lastCheckTimeMs);
		}
	}

	/**
	 * Error packets use the same name with a leading "#"; the watchdog warning is optional, unlike
	 * the client packet.
	 */
	private void upgradeNotifyError(Object connId, String errMsg, boolean notifyUsers) {
		String body = "There was a problem checking for upgrades: " + errMsg;
		if (connId == null) {
			serverSys.sendPacketToAll("#upgrade-available", true, errMsg, lastCheckTimeMs);
		} else {
			serverSys.sendPacket(connId, "#upgrade-available", false, errMsg, lastCheckTimeMs);
		}
		if (notifyUsers) {
			Server.getWatchDog().notifyUser("upgrade", WatchDogEventType.WARNING, body);
		}
	}

	/**
	 * The verbose flag applies only to a single connection; broadcasts always pass true.
	 */
	private void upgradeNotifyNone(Object connId, boolean verbose) {
		if (connId == null) {
			serverSys.sendPacketToAll("upgrade-available", true, null, lastCheckTimeMs);
		} else {
			serverSys.sendPacket(connId, "upgrade-available", verbose, null, lastCheckTimeMs);
		}
	}

	@Override
	public void checkForUpgradesAsync(final Object connId, final boolean notify, final boolean recurrent) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				checkForUpgradesSync(connId, notify, recurrent);
			}
		};

		Thread checkThr = new Thread(run, "upgrade-check");
		checkThr.setDaemon(true);
		checkThr.start();
	}

	@Override
	public synchronized void checkForUpgradesSync(final Object connId, final boolean notify, final boolean recurrent) {

		// Runs in the parent directory, which the relative script paths from the static block rely
		// on.
		ProcessRunner runner = new ProcessRunner(true).currentDir("..");
		errorMsg = null;
		lastCheckTimeMs = System.currentTimeMillis();

		try {
			int ret = runner.runBatch(SW_CHECK);
			// Any nonzero exit first empties the pending list, so hasUpgrades reports false after
			// a failed or empty check.
			if (ret != 0) {
				pendingUpgrades = new ArrayList<>();
			}
			// Exit code 1 means no upgrades, 100 means the repository update failed, and any other
			// nonzero code is a general error.
			if (ret == 1) {
				// no upgrades
				upgradeNotifyNone(connId, recurrent);
				return;
			}
			if (ret == 100) {
				// update repository failed
				handleUpdateRepositoryError(connId, runner.output());
				return;
			}
			if (ret != 0) {
				String out = runner.output();
				errorMsg = "Error checking for upgrades:\n" + out;
				logger.warning(errorMsg);
				upgradeNotifyError(connId, errorMsg, true);
				return;
			}

			// Exit code 0: the output lists candidate packages.
			String out = runner.output();
			parseUpgradables(out);
			upgradeNotify(connId, notify, recurrent);

		} catch (Exception e) {
			errorMsg = e.getMessage();
			logger.warning("Error checking for upgrades: " + e);
			upgradeNotifyError(connId, errorMsg, true);
		}
	}

	/**
	 * Keeps only the output lines that begin with "E:", so the error message contains just those
	 * lines.
	 */
	private void handleUpdateRepositoryError(Object connId, String out) {
		StringBuilder bld = new StringBuilder();
		if (out != null) {
			String[] split = out.split("\n");
			for (String line : split) {
				if (line.startsWith("E:")) {
					bld.append(line).append("\n");
				}
			}
		}

		errorMsg = "Error checking repository: " + bld.toString();
		logger.warning(errorMsg);
		upgradeNotifyError(connId, errorMsg, true);
	}

	/**
	 * Expects blocks made of an unindented header line ending in ":" that names a package,
	 * followed by indented "Installed:" and "Candidate:" lines. Each new header finishes the
	 * previous entry, and the final finishInfo call handles the last one, or does nothing when no
	 * header was seen. Lines starting with "W:", "E:" or "N:" are skipped.
	 */
	protected final void parseUpgradables(String out) throws IOException, InterruptedException {

		parsedUpgrades = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new StringReader(out))) {

			UpgradeInfo info = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("W:") || line.startsWith("E:") || line.startsWith("N:")) {
					continue;
				}
				if (!line.startsWith(" ") && line.endsWith(":")) {
					if (info != null) { // process previous info
						finishInfo(info);
					}
					info = new UpgradeInfo();
					info.packageName = line.substring(0, line.length() - 1);
				} else if (line.startsWith("  Installed: ")) {
					info.currentVersion = line.substring("  Installed: ".length());
				} else if (line.startsWith("  Candidate: ")) {
					info.latestVersion = line.substring("  Candidate: ".length());
				}
			}
			finishInfo(info);
			pendingUpgrades = parsedUpgrades;
		}
	}

	/**
	 * A null or "(none)" version sorts below any real version. Otherwise numeric parts are
	 * compared in order, and the longer version wins on a tie: "1.10" against "1.9" gives 10 - 9 =
	 * 1, and "1.2" against "1.2-1" gives 2 - 3 = -1. A non-numeric part makes parseInt throw
	 * NumberFormatException.
	 */
	public static int compareVersions(String thatVer, String otherVer) {

		boolean thatIsNone = thatVer == null || "(none)".equals(thatVer);
		boolean otherIsNone = otherVer == null || "(none)".equals(otherVer);

		if (thatIsNone) {
			return otherIsNone ? 0 : -1;
		} else if (otherIsNone) {
			return 1;
		}

		String[] thatSplit = thatVer.split(VERSION_SEP);
		String[] otherSplit = otherVer.split(VERSION_SEP);

		int thatN, otherN;

		final int min = Math.min(thatSplit.length, otherSplit.length);
		for (int i = 0; i < min; i++) {
			thatN = Integer.parseInt(thatSplit[i]);
			otherN = Integer.parseInt(otherSplit[i]);

			if (thatN != otherN) {
				return thatN - otherN;
			}
		}
		return thatSplit.length - otherSplit.length;
	}

	/**
	 * Drops entries whose installed version is not older than the candidate. A failed changelog
	 * call sets errorMsg but still keeps the entry, with no changelog.
	 */
	private void finishInfo(UpgradeInfo info) throws IOException, InterruptedException {
		if (info == null) {
			return;
		}
		if (compareVersions(info.currentVersion, info.latestVersion) >= 0) {
			return; // not an update (downgrade maybe)
		}
		ProcessRunner runner = new ProcessRunner(true);
		int ret;
		ret = runner.runBatch(APT_GET, "changelog", info.packageName);

		if (ret == 0) {
			parseChangelog(info, runner.output());
		} else {
			errorMsg = "changelog " + info.packageName + " returned " + ret;
			logger.warning(errorMsg);
		}
		parsedUpgrades.add(info);
	}

	/**
	 * Collection starts at the first line beginning with the package name and stops at a later
	 * such line for the installed version, or at the second such line when no version is
	 * installed. With sections for 1.3, 1.2 and 1.1 and version 1.1 installed, the sections for
	 * 1.3 and 1.2 are kept. Empty lines and "Fetched " lines are dropped, and changelog stays null
	 * when no matching line appears.
	 */
	protected final void parseChangelog(UpgradeInfo info, String output) {
		StringBuilder bld = null;

		try (BufferedReader reader = new BufferedReader(new StringReader(output))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(info.packageName)) {
					if (bld == null) {
						bld = new StringBuilder();
						bld.append(line).append("\n");
						continue;
					}
					// reached the installed version - exit
					if (info.currentVersion == null || line.startsWith(info.packageName + " (" + info.currentVersion + ")")) {
						break;
					}
				}
				if (line.isEmpty() || line.startsWith("Fetched ")) {
					continue;
				}
				if (bld != null) {
					bld.append(line).append("\n");
				}
			}
		} catch (IOException e) {
			errorMsg = e.getMessage();
			logger.warning("Error parsing changelog: " + e);
		}
		info.changelog = bld == null? null : bld.toString();
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}

	@Override
	public boolean hasError() {
		return errorMsg != null;
	}

	@Override
	public void applyUpgrade(final Object connId) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				applyUpgradeTask(connId);
			}
		};
		Thread apply = new Thread(run, "apply-upgrades");
		apply.setDaemon(true);
		apply.start();
	}

	/**
	 * Only exit code 100 is reported as an error; any other code is logged as an installation in
	 * progress.
	 */
	private void applyUpgradeTask(final Object connId) {
		errorMsg = null;
		try {
			logger.info("Installing new packages...");

			ProcessRunner runner = new ProcessRunner(false, false).currentDir("..");
			int ret = runner.runBatch(SW_UPGRADE);
			if (ret == 100) {
				handleUpdateRepositoryError(connId, runner.output());
			} else {
				logger.info("Installation in progress: " + runner.getCmd());
			}

		} catch (Exception e) {
			errorMsg = e.getMessage();
			logger.warning("Error installing upgrades: " + e);

			serverSys.sendPacketToAll("#upgrade-progress", errorMsg);
		}
	}

	@Override
	public String getRepository() {
		// Returns the first trimmed line that does not start with "#", or null if the file is
		// missing or every line is a comment.
		File f = new File("/etc/apt/sources.list.d/bioreactor.list");
		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.startsWith("#")) {
					return line;
				}
			}
		} catch (FileNotFoundException e) {
			logger.warning("Apt repository file does not exists");
		} catch (IOException e) {
			logger.warning("Error reading apt repository file " + e);
		}
		return null;
	}

	@Override
	public void setRepository(String newRepo) {
		// Replaces the whole file with the given text.
		File f = new File("/etc/apt/sources.list.d/bioreactor.list");
		try (Writer writer = new FileWriter(f)) {
			writer.write(newRepo);
		} catch (IOException e) {
			logger.warning("Error writing apt repository file " + e);
		}
	}

	@Override
	public void handleUpgradeAvailable(Object connId) {
		if (hasUpgrades()) {
			upgradeNotifyAvailable(connId);
		} else if (hasError()) {
			upgradeNotifyError(connId, errorMsg, false);
		} else {
			upgradeNotifyNone(connId, true);
		}
	}

	@Override
	public void handleUpgradeConfirmed(Object connId) {
		// All clients are told before installation starts; if there are no upgrades, only the
		// requesting connection gets an error packet.
		if (hasUpgrades()) {
			// notify and upgrade
			logger.info("Upgrade confirmed by " + Server.getPersonName(connId));
			serverSys.sendPacketToAll("upgrade-confirmed");
			applyUpgrade(connId);
		} else {
			serverSys.sendPacket(connId, "#upgrade-confirmed", "No upgrade available");
		}
	}
}
