package psi.bioreactor.core.scripting.experiment;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Collection;

/**
 * The shorter export overloads only fill in defaults. With no range, data is exported from the
 * beginning. With no column list, all columns are exported. Callers of queryData must handle a
 * null result, and an empty column string selects every column.
 */
public interface IExperiment {
	
	/**
	 * Export query to file
	 * @param file Path to the file
	 * @param columns Column names that are exported. "time" field is added automatically
	 * @param fromSec Offset of the first sample in seconds
	 * @param toSec End
	 * @param format CSV or XML
	 * @throws IOException Error
	 */
	public void export(String file, Collection<String> columns, int fromSec, int toSec, ExportFileFormat format) throws IOException;
	
	
	/**
	 * Export query to file. All data from the beginning is used.
	 * @param file Path to the file
	 * @param columns Column names that are exported. "time" field is added automatically
	 * @param format CSV or XML
	 * @throws IOException Error
	 */
	public void export(String file, Collection<String> columns, ExportFileFormat format) throws IOException;
	
	
	/**
	 * Export all data to file. All data from the beginning is used.
	 * @param file Path to the file
	 * @param format CSV or XML
	 * @throws IOException Error
	 */
	public void export(String file, ExportFileFormat format) throws IOException;
	
	
	/**
	 * @return Experiment name
	 */
	public String getName();
	
	
	/**
	 * @return Current duration of the experiment
	 */
	public int getDurationSec();
	
	/**
	 * @return Start time
	 */
	public long getStart();

	
	/**
	 * User id who started the experiment, null if no one did
	 */
	public Integer getStartedById();
	
	
	/**
	 * @param columns Columns to search, if empty use all
	 * @param offsetSec From
	 * @param endSec To
	 * @return Query with comma separated columns wrapped in double quotes (CSV format), can be null on error!
	 */
	public ResultSet queryData(String columns, int offsetSec, int endSec);
	
	
	/**
	 * @return true if is recording its data
	 */
	public boolean isRecording();
}
