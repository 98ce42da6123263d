/*
 * H2 event listener that writes database errors, lifecycle steps and long-running progress to the
 * logger. Progress messages are throttled to at most one per five seconds using the time of the
 * last accepted call.
 */
package psi.bioreactor.db;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.h2.api.DatabaseEventListener;

public class DatabaseListener implements DatabaseEventListener {
	private static final Logger logger = Logger.getLogger(DatabaseListener.class.getName());
	/**
	 * Time in ms of the last call that passed the throttle; starting at 0 lets the first call
	 * through.
	 */
	private long last;

	@Override
	public void exceptionThrown(SQLException e, String sql) {
		logger.warning("DB: Error executing " + sql + ": " + e);
	}

	@Override
	public void init(String url) {
		logger.info("DB: Initializing the event listener for database " + url);
	}

	@Override
	public void opened() {
	}

	@Override
	public void setProgress(int state, String name, int current, int max) {
		long time = System.currentTimeMillis();
		// Calls within 5000 ms of the last accepted one are dropped before the state is even
		// examined.
		if (time - last < 5000)
			return;
		last = time;

		String stateName = "?";
		switch (state) {
		case STATE_SCAN_FILE:
			stateName = "Scan " + name;
			break;
		case STATE_CREATE_INDEX:
			stateName = "Create Index " + name;
			break;
		case STATE_RECOVER:
			stateName = "Recover";
			break;
		case STATE_BACKUP_FILE:
			stateName = "Backup";
			break;
		case STATE_STATEMENT_START:
			stateName = "Statement Start " + name;
			break;
		case STATE_STATEMENT_END:
			stateName = "Statement End " + name;
			break;
		case STATE_STATEMENT_PROGRESS:
			stateName = "Statement " + name;
			break;
		// Unknown states are not logged, but they have already reset last, so they also suppress
		// known states for the next five seconds.
		default:
			return;
		}
		// With a known maximum the percentage is computed in integers, e.g. current 30 of max 120
		// logs "25% (30 of 120)"; otherwise the raw counts are shown.
		if (max > 0)
			logger.info("DB: state: " + stateName + " " + ((100 * current) / max)
					+ "% (" + current + " of " + max + ")");
		else
			logger.info("DB: state: " + stateName + " " + current + "/" + max);
	}

	@Override
	public void closingDatabase() {
		logger.info("DB: closing the database");
	}
}
