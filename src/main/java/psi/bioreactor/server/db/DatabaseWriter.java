/*
 * Writes queued rows to the database on a separate 'db-writer' thread so that callers do not wait
 * on SQL. Producers call addToQueue, which blocks when the bounded queue is full. run polls the
 * records, opens a connection and the insert statements for the data and device tables on demand,
 * and executes each record. The state moves through CREATED, START_PENDING, STARTED, STOP_PENDING
 * and STOPPED across the constructor, startup, run and shutdown, and waitState lets callers poll
 * for a given state. The thread reports liveness to the server watchdog and notifies the user once
 * per run of consecutive failures.
 */
package psi.bioreactor.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.server.Server;

/**
 * Database writer thread.
 */
class DatabaseWriter implements Runnable, psi.bioreactor.core.module.Module {
	private static final Logger logger = Logger.getLogger(DatabaseWriter.class.getName());

	/**
	 * One queued row: the target table name and its column values; vals may be null, which
	 * toString prints as <null>.
	 */
	private static class DataRecord {
		public String table;
		public List<Object> vals;

		public DataRecord(String tableP, List<Object> valsP) {
			table = tableP;
			vals = valsP;
		}

		@Override
		public String toString() {
			return table + ": " + ((vals != null) ? Arrays.deepToString(vals.toArray()) : "<null>");
		}
	}

	/**
	 * Volatile because the writer thread and callers of startup, shutdown and waitState read and
	 * write it from different threads.
	 */
	protected volatile ModuleState state = ModuleState.UNKNOWN;
	private Thread thr;

	private DatabaseSupport db;

	/**
	 * Used only by the writer thread; a null conn means the connection and statements must be
	 * created again before the next write.
	 */
	private Connection conn;
	private PreparedStatement dataSt;
	private PreparedStatement deviceSt;

	/**
	 * Bounded to 4000 records; put blocks producers while the queue is full.
	 */
	private final BlockingQueue<DataRecord> dataQueue = new LinkedBlockingQueue<>(4000);

	public DatabaseWriter(DatabaseSupport db) {
		this.db = db;
		state = ModuleState.CREATED;
	}

	/**
	 * Removes pending database records belonging to the experimentId so that they will not be
	 * added to the database.
	 * @param expId Checked experimentId
	 */
	public void invalidateExpRecords(int expId) {
		// The queue's weakly consistent iterator lets this remove entries while the writer thread
		// keeps polling. Records whose first value equals expId are dropped, and records with null
		// vals are kept.
		Iterator<DataRecord> it = dataQueue.iterator();
		while (it.hasNext()) {
			DataRecord rec = it.next();
			if ((rec.vals != null) && ((int) rec.vals.get(0) == expId)) {
				it.remove();
			}
		}
	}

	public void waitState(ModuleState newState, int timeoutMs) throws InterruptedException {
		// Checks every 10 ms for at most timeoutMs/10 rounds, e.g. 1000 ms gives 100 checks. It
		// returns quietly on timeout, so callers must check state() themselves.
		int i = timeoutMs / 10;
		while ((state != newState) && (i-- > 0)) {
			Thread.sleep(10);
		}
	}

	public void addToQueue(String table, List<Object> vals) {
		if (logger.isLoggable(Level.FINE)) {
			int expId = (int) vals.get(0);
			String accKey = (String) vals.get(1);
			logger.fine("DB queue : expId=" + expId + " accKey=" + accKey + " (q=" + dataQueue.size() + ")");
		}

		try {
			dataQueue.put(new DataRecord(table, vals));
		}
		catch (InterruptedException e) {
			logger.log(Level.SEVERE, "Interrupted when adding DB record to queue", e);
			// The record is not queued, and the interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void startup() throws ModuleException {
		state = ModuleState.START_PENDING;
		thr = new Thread(this, "db-writer");
		thr.start();
	}

	@Override
	public void shutdown() throws ModuleException {
		// Only requests the stop; run keeps writing until the queue is empty and then sets
		// STOPPED.
		state = ModuleState.STOP_PENDING;
	}

	private int processPreparedStatement(PreparedStatement st, Collection<Object> vals, int count) throws SQLException {
		db.addPreparedStatementRecord(st, vals);
		// count starts at zero or more, so the incremented value is always positive. Each record
		// is therefore executed at once, and 0 is returned.
		if (++count > 0) {
			db.executePreparedStatement(st);
			count = 0;
		}

		return count;
	}

	private void createStatements() throws SQLException {
		conn = db.createConnection();

		dataSt = db.prepareInsertStatement(conn, "data_table", DatabaseCore.EXP_DATA_COLUMNS.keySet(), null);

		deviceSt = db.prepareInsertStatement(conn, "device_table", DatabaseCore.DEVICE_COLUMNS.keySet(), null);
	}

	private void autoClose(AutoCloseable ac) {
		if (ac != null) {
			try {
				ac.close();
			}
			catch (Exception e) {
				// Ignore
			}
		}
	}

	private void closeStatements() {
		autoClose(dataSt);
		dataSt = null;

		autoClose(deviceSt);
		deviceSt = null;

		autoClose(conn);
		conn = null;
	}

	@Override
	public void run() {
		boolean wasError = false;

		state = ModuleState.STARTED;
		// Registered with 10000; alive() must be called within that limit.
		Server.getWatchDog().register(getKey(), 10000);

		int dataCount = 0;
		int deviceCount = 0;

		DataRecord record = null;

		try {
			// Main loop.
			// Loop until module is stopped. If stop requested, loop while there're items in the queue.
			while ((state == ModuleState.STARTED) ||
							((state == ModuleState.STOP_PENDING) && (dataQueue.size() > 0))) {
				Server.getWatchDog().alive(getKey()); // Reset module watchdog timer

				// An interrupt becomes a stop request, so the records already queued are still
				// written.
				if (Thread.currentThread().isInterrupted()) {
					logger.log(Level.SEVERE, "Thread interrupt requested");
					state = ModuleState.STOP_PENDING;
				}

				try {
					// A record kept after a failed SQL attempt is retried instead of polling a new
					// one. The 500 ms poll timeout keeps the loop calling alive() while the queue
					// is idle.
					if (record == null) {
						// DB record is gone, fetch the next one
						record = dataQueue.poll(500, TimeUnit.MILLISECONDS);
					}

					if (record == null) {
						continue; // Waiting for record
					}

					if (conn == null) {
						// Create connection and statements
						try {
							createStatements();
						}
						catch (SQLException e) {
							// Partly opened resources are closed, and the same record is retried
							// after 2 s.
							closeStatements();

							// No luck at connecting - gently wait
							Thread.sleep(2000);
							continue;
						}
					}

					switch (record.table) {
						case "data_table":
							int expId = (Integer)record.vals.get(0);
							Object acc = record.vals.get(1);
							int accId;
							if (acc instanceof String) {
								String accKey = (String)acc;
								accId = db.getAccessoryId(conn, expId, accKey);

								// Replace accKey with accId from database
								record.vals.set(1, accId);

								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("DB writer: expId=" + expId + " accKey=" + accKey +
													" (q=" + dataQueue.size() + ")");
								}
							}
							else {
								accId = (Integer)record.vals.get(1);
							}

							// A negative accessory id makes the record count as done without
							// writing anything.
							if (accId >= 0) {
								dataCount = processPreparedStatement(dataSt, record.vals, dataCount);
							}
							break;
						case "device_table":
							deviceCount = processPreparedStatement(deviceSt, record.vals, deviceCount);
							break;
						default:
							continue;
					}

					// Request next entry
					record = null;
					// Success clears the record so the next one is polled, and resets the flag so
					// a later failure notifies the user again.
					wasError = false;
				}
				catch (InterruptedException ex) {
					logger.severe("DB writer thread interrupted");
					state = ModuleState.STOP_PENDING;
					break;
				}
				catch (SQLException e) {
					// Close the connection to force re-opening next time
					closeStatements();
					db.handleSQLException(e);

					logger.severe("DB writer error: " + record + ": " + e);
					// wasError limits the watchdog notification to the first failure in a row.
					if (!wasError) {
						wasError = true;
						Server.getWatchDog().notifyUser("db", WatchDogEventType.CRITICAL,
										"Error writing data to DB: " + e.getMessage());
					}
				}
				catch (Exception e) {
					// Drop the record and notify user of critical error
					logger.severe("DB writer error: " + record + ": " + e);
					// Other failures drop the record so one bad row cannot hold up the queue.
					record = null;
					if (!wasError) {
						wasError = true;
						Server.getWatchDog().notifyUser("db", WatchDogEventType.CRITICAL,
										"Error writing data to DB: " + e.getMessage());
					}
				}
			}
		}
		finally {
			try {
				// Before the resources are closed, statements still holding counted records are
				// executed.
				if (dataCount > 0) {
					db.executePreparedStatement(dataSt);
				}
				if (deviceCount > 0) {
					db.executePreparedStatement(deviceSt);
				}
			}
			catch (SQLException e) {
				logger.log(Level.SEVERE, "DB writer error", e);
			}

			closeStatements();
		}
		Server.getWatchDog().unregister(getKey());

		state = ModuleState.STOPPED;
	}

	@Override
	public String getKey() {
		return "db-writer";
	}

	@Override
	public ModuleState state() {
		return state;
	}
}
