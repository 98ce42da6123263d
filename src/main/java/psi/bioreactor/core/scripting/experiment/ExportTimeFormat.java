package psi.bioreactor.core.scripting.experiment;

/**
 * How an exported experiment writes its times (Utilities.formatExpTime).
 */
public enum ExportTimeFormat {
	HOURS, SECONDS, MILLISECONDS, FORMATTED
}
