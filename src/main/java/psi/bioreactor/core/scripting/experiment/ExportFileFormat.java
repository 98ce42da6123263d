/*
 * Export format choices, each pairing a display label with a file extension; toString returns the
 * label, so combo boxes and lists show it.
 */
package psi.bioreactor.core.scripting.experiment;

public enum ExportFileFormat {

	CSV_SIMPLE("Simple CSV", ".csv"),
	/**
	 * Both CSV variants share .csv, so the extension alone cannot tell them apart.
	 */
	CSV_MULTI_COLUMN("Multi Column CSV", ".csv"),
	XML_IMPORTABLE("Importable XML", ".xml"),
	XML_MULTI_COLUMN("Multi Column XML", ".xml"),
	EXCEL("LibreOffice/MS Excel", ".ods");

	private final String label;
	private final String ext;

	private ExportFileFormat(String label, String ext) {
		this.label = label;
		this.ext = ext;
	}

	public String getLabel() {
		return label;
	}

	public String getExt() {
		return ext;
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
