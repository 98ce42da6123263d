package psi.bioreactor.core.watchdog;

/**
 * Severity of a watchdog event, the mildest first. NONE, the last, is the notify level of a person
 * who wants no mail.
 */
public enum WatchDogEventType {
	INFO, WARNING, SEVERE, CRITICAL, NONE
}
