/*
 * Polls the acpi command each period and turns the first line of its output into power-state
 * notifications. The line is split into a charging state and a percentage. Switches between AC and
 * battery power, and entering or leaving a low-battery state, are logged and sent to the user
 * through the watchdog. The three boolean fields keep the last known state, so each transition is
 * reported once rather than on every check.
 */
package psi.bioreactor.server.watchdog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;

public class BatteryChecker extends WatchDogChecker {
	private static final Logger logger = Logger.getLogger(BatteryChecker.class.getName());

	private static final int MIN_BATTERY_PERCENT = 15; // switch to critical state if less
	private static final int OK_BATTERY_PERCENT = 80; // when charged to this percent return to NORMAL

	/**
	 * Chosen once per JVM from the os.name system property; on Windows a batch file with that name
	 * is run instead.
	 */
	private static String ACPI;

	static {
		String operatingSystem = System.getProperty("os.name");
		if (operatingSystem.startsWith("Windows")) {
			ACPI = "acpi.bat";
		} else {
			ACPI = "acpi";
		}
	}

	static final String CHARGING = "Charging";
	static final String DISCHARGING = "Discharging";
	static final String FULL = "Full";
	static final String UNKNOWN = "Unknown";

	/**
	 * Matches lines like "Battery 0: Discharging, 42%, 01:10:00 remaining", where group 1 is
	 * "Discharging" and group 2 is "42". Only the first output line is tested.
	 */
	static final Pattern POWER_LINE = Pattern.compile("Battery [0-9]: ([^,]+), ([0-9]+)%.*");

	/**
	 * Starts true, so the first Discharging reading reports the switch to battery power.
	 */
	private boolean onACPower = true;
	private boolean criticalBattery = false;
	/**
	 * Set false when acpi prints nothing or any step throws, including a percentage too large for
	 * an int. After that every later check returns at once.
	 */
	private boolean hasBattery = true;

	public BatteryChecker(int periodMs) {
		super(true, periodMs, false);
	}

	@Override
	protected void doCheck(WatchDog dog, long time) {
		if (!hasBattery) {
			return;
		}
		ProcessBuilder pb = new ProcessBuilder(ACPI);
		try {
			Process p = pb.start();
			p.waitFor();
			String line = null;
			try (BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				line = bri.readLine();
			}
			if (line == null) {
				logger.info("WatchDog AC power check: no output from acpi");
				hasBattery = false;
				return;
			}
			Matcher matcher = POWER_LINE.matcher(line);
			if (!matcher.matches()) {
				logger.warning("WatchDog AC power check: " + line);
				return;
			}
			String acState = matcher.group(1);
			int percents = Integer.parseInt(matcher.group(2));
			switch (acState) {
			case CHARGING:
				criticalBattery = false;
				if (!onACPower) {
					onACPower = true;
					String msg = "WatchDog AC power check: AC power ON";
					Server.logEvent(WatchDog.logger, Level.INFO, "watchdog", "WatchDog AC power check: AC power ON");
					dog.notifyUser("watchdog", WatchDogEventType.INFO, "The server machine runs on AC power again.");
				}
				break;
			case DISCHARGING:
				if (onACPower) {
					onACPower = false;
					String msg = "WatchDog AC power check: AC power OFF: " + line;
					Server.logEvent(WatchDog.logger, Level.WARNING, "watchdog", msg);
					dog.notifyUser("watchdog", WatchDogEventType.SEVERE,
							"The server machine runs on battery: " + line);
				}
				break;
			case FULL:
				criticalBattery = false;
				break;
			case UNKNOWN:
				break;
			default:
				break;
			}
			// Low-battery hysteresis: at 14 percent the state turns critical, and it stays
			// critical at 50. It is cleared by a reading above 80 or by a Charging or Full state,
			// but only the above-80 path tells the user. The critical alert reaches the user only
			// while the machine runs on battery.
			if (percents < MIN_BATTERY_PERCENT && criticalBattery == false) {
				logger.severe("WatchDog AC power check: Battery CRITICAL: " + line);
				criticalBattery = true;
				if (onACPower == false) {
					String msg = "The server machine battery is critical: " + line;
					Server.logEvent(WatchDog.logger, Level.SEVERE, "watchdog", msg);
					dog.notifyUser("watchdog", WatchDogEventType.CRITICAL, msg);
				}
			} else if (percents > OK_BATTERY_PERCENT && criticalBattery == true) {
				logger.severe("WatchDog AC power check: Battery is OK again");
				criticalBattery = false;
				String msg = "The server machine battery is OK again: " + percents;
				Server.logEvent(WatchDog.logger, Level.INFO, "watchdog", msg);
				dog.notifyUser("watchdog", WatchDogEventType.INFO, msg);
			}
		} catch (Exception e) {
			logger.warning("WatchDog AC power check: " + e);
			hasBattery = false;
		}
	}
}
