/*
 * Immutable watchdog event carrying a source id, message and type, stamped with the wall-clock
 * time at construction; the string constants are the source ids for each subsystem.
 */
package psi.bioreactor.core.watchdog;

public class WatchDogEvent {
	public static final String DB = "db";
	public static final String SERVER = "server";
	public static final String DEVICE = "device";
	public static final String EXPERIMENT = "experiment";
	public static final String UPGRADE = "upgrade";

	public static final String WATCHDOG = "watchdog";

	public final String source;
	public final String message;
	public final WatchDogEventType type;
	public final long timeMs;

	public WatchDogEvent(String id, String message, WatchDogEventType type) {
		this.source = id;
		this.message = message;
		this.type = type;
		// Set from System.currentTimeMillis() when the event is built, not when it is delivered.
		this.timeMs = System.currentTimeMillis();
	}
}
