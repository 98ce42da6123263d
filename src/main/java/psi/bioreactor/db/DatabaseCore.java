/*
 * Defines the database schema as ordered maps of SQL column definitions and manages one shared
 * JDBC connection plus a read/write maintenance lock. Subclasses supply the DataSource and the SQL
 * builder, and open() must run before createConnection or any statement helper. Each update and
 * query helper holds the read lock while the statement runs, so anyone taking the write lock via
 * writeLock waits for running statements and blocks new ones until writeUnlock. inMaintenance
 * probes that lock without blocking, and inMaintenanceCkeck turns a held write lock into an
 * SQLException.
 */
package psi.bioreactor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public abstract class DatabaseCore {
	private static final Logger logger = Logger.getLogger(DatabaseCore.class.getName());

	public static final String DATABASE_NAME = "brdb";

	protected static final String VARCHAR = "VARCHAR";
	protected static final String VARBINARY = "VARBINARY";
	protected static final String INT = "INT";
	protected static final String SMALLINT = "SMALLINT";
	protected static final String DOUBLE = "DOUBLE";
	protected static final String DATETIME = "DATETIME";
	protected static final String TIMESTAMP = "TIMESTAMP";
	protected static final String BIGINT = "BIGINT";
	protected static final String BOOLEAN = "BOOLEAN";

	/**
	 * Qualifies a column with its table, e.g. col("exp_table", "exp_id") gives "exp_table.exp_id".
	 */
	public static String col(String tab, String col) { return tab + "." + col; }

	public static final String TAB_EXP_DATA = "data_table";
	/**
	 * Each schema map is keyed by column name, and its value is the full column definition built
	 * by addColumn; LinkedHashMap keeps iteration in declaration order, so columns come out in the
	 * order listed below.
	 */
	public static final Map<String, String> EXP_DATA_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(EXP_DATA_COLUMNS, "exp_id", INT);
		addColumn(EXP_DATA_COLUMNS, "acc_id", INT);
		addColumn(EXP_DATA_COLUMNS, "time", INT);
		addColumn(EXP_DATA_COLUMNS, "value", DOUBLE);
		// Stored as "info VARCHAR(80)" under the key "info".
		addColumn(EXP_DATA_COLUMNS, "info", varchar(80));
	}

	public static final String TAB_EXP_EVENT = "event_table";
	public static final Map<String, String> EXP_EVENT_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(EXP_EVENT_COLUMNS, "event_id", intkey());
		addColumn(EXP_EVENT_COLUMNS, "exp_id", INT);
		addColumn(EXP_EVENT_COLUMNS, "time", INT);
		addColumn(EXP_EVENT_COLUMNS, "user_id", INT);
		addColumn(EXP_EVENT_COLUMNS, "type", varchar(12));
		addColumn(EXP_EVENT_COLUMNS, "event", varchar(1024));
		addColumn(EXP_EVENT_COLUMNS, "editable", BOOLEAN);
	}

	public static final String TAB_DEVICE = "device_table";
	public static final Map<String, String> DEVICE_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(DEVICE_COLUMNS, "exp_id", INT);
		addColumn(DEVICE_COLUMNS, "dev_id", BIGINT);
		addColumn(DEVICE_COLUMNS, "name", varchar(32));
		addColumn(DEVICE_COLUMNS, "value", varchar(128));
	}

	public static final String TAB_EXP = "exp_table";
	public static final Map<String, String> EXP_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(EXP_COLUMNS, "exp_id", intkey());
		addColumn(EXP_COLUMNS, "name", varchar(256));
		addColumn(EXP_COLUMNS, "group_name", varchar(256));
		addColumn(EXP_COLUMNS, "start", DATETIME);
		addColumn(EXP_COLUMNS, "started_by", INT);
		addColumn(EXP_COLUMNS, "duration", INT);
		addColumn(EXP_COLUMNS, "termination", varchar(32));
		addColumn(EXP_COLUMNS, "stopped_by", INT);
		addColumn(EXP_COLUMNS, "proto_id", INT);
		addColumn(EXP_COLUMNS, "planned_duration", INT);
		addColumn(EXP_COLUMNS, "notes", varchar(4096));
		addColumn(EXP_COLUMNS, "inoculum", varchar(256));
		addColumn(EXP_COLUMNS, "organism", varchar(256));
		addColumn(EXP_COLUMNS, "medium", varchar(256));
		addColumn(EXP_COLUMNS, "gassing", varchar(256));
	}

	public static final String TAB_EXP_PROTO = "exp_proto_table";
	public static final Map<String, String> EXP_PROTO_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(EXP_PROTO_COLUMNS, "exp_id", INT);
		addColumn(EXP_PROTO_COLUMNS, "proto_id", intkey());
		addColumn(EXP_PROTO_COLUMNS, "time", INT);
	}

	public static final String TAB_PROTO = "proto_table";
	public static final Map<String, String> PROTO_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(PROTO_COLUMNS, "proto_id", intkey());
		addColumn(PROTO_COLUMNS, "name", varchar(128));
		addColumn(PROTO_COLUMNS, "create_time", DATETIME);
		addColumn(PROTO_COLUMNS, "user_id", INT);
		addColumn(PROTO_COLUMNS, "proto_data", varbinary(32000));
	}

	public static final String TAB_EXP_ACC = "exp_acc_table";
	public static final Map<String, String> EXP_ACC_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(EXP_ACC_COLUMNS, "acc_id", intkey());
		addColumn(EXP_ACC_COLUMNS, "exp_id", INT);
		addColumn(EXP_ACC_COLUMNS, "dev_id", BIGINT);
		addColumn(EXP_ACC_COLUMNS, "key", varchar(80));
		addColumn(EXP_ACC_COLUMNS, "name", varchar(80));
		addColumn(EXP_ACC_COLUMNS, "color", INT);
		addColumn(EXP_ACC_COLUMNS, "unit", varchar(32));
		addColumn(EXP_ACC_COLUMNS, "line", INT);
		addColumn(EXP_ACC_COLUMNS, "fmt", varchar(8));
		addColumn(EXP_ACC_COLUMNS, "sort", INT);
		addColumn(EXP_ACC_COLUMNS, "type", SMALLINT);
	}

	public static final String TAB_USER = "user_table";
	public static final Map<String, String> USER_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(USER_COLUMNS, "user_id", intkey());
		// The suffix is appended to the type, giving "login VARCHAR(32) UNIQUE", so duplicate
		// logins are rejected by the database.
		addColumn(USER_COLUMNS, "login", varchar(32) + " UNIQUE");
		addColumn(USER_COLUMNS, "pwd", varchar(32));
		addColumn(USER_COLUMNS, "name", varchar(128));
		addColumn(USER_COLUMNS, "role", varchar(32));
		addColumn(USER_COLUMNS, "email", varchar(64));
		addColumn(USER_COLUMNS, "notify", varchar(20));
	}

	public static final String TAB_CALIB = "calib_table";
	public static final Map<String, String> CALIB_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(CALIB_COLUMNS, "calib_id", intkey());
		addColumn(CALIB_COLUMNS, "user_id", INT);
		addColumn(CALIB_COLUMNS, "calib_key", varchar(12));
		addColumn(CALIB_COLUMNS, "acc_key", varchar(80));
		addColumn(CALIB_COLUMNS, "calib_name", varchar(80));
		addColumn(CALIB_COLUMNS, "acc_sn", varchar(24));
		addColumn(CALIB_COLUMNS, "dev_id", BIGINT);
		addColumn(CALIB_COLUMNS, "create_time", DATETIME);
		addColumn(CALIB_COLUMNS, "func_type", varchar(8));
		addColumn(CALIB_COLUMNS, "notes", varchar(256));
	}

	public static final String TAB_CALIB_POINTS = "calib_points_table";
	public static final Map<String, String> CALIB_POINTS_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(CALIB_POINTS_COLUMNS, "calib_id", INT);
		addColumn(CALIB_POINTS_COLUMNS, "raw", DOUBLE);
		addColumn(CALIB_POINTS_COLUMNS, "std", DOUBLE);
	}

	public static final String TAB_CALIB_CONSTS = "calib_consts_table";
	public static final Map<String, String> CALIB_CONSTS_COLUMNS = new LinkedHashMap<>();
	static {
		addColumn(CALIB_CONSTS_COLUMNS, "calib_id", INT);
		addColumn(CALIB_CONSTS_COLUMNS, "calib_const_id", INT);
		addColumn(CALIB_CONSTS_COLUMNS, "calib_const_value", DOUBLE);
	}

	public static final String VIEW_EXP_DATA = "exp_data_view";
	public static final String VIEW_EXP_EVENT = "exp_event_view";
	public static final String VIEW_EXP_PROTO = "exp_proto_view";
	public static final String VIEW_EXP = "exp_view";

	/**
	 * Puts the column name with its definition "name TYPE"; adding an existing name replaces the
	 * earlier definition in place without changing its position.
	 */
	protected static void addColumn(Map<String, String> cols, String colName, String colType) {
		cols.put(colName, colName + " " + colType);
	}

	/**
	 * Example: varchar(32) returns "VARCHAR(32)".
	 */
	protected static String varchar(int count) {
		return VARCHAR + "(" + count + ")";
	}

	protected static String varbinary(int count) {
		return VARBINARY + "(32000)";
	}

	/**
	 * Definition for an auto-incrementing integer primary key column.
	 */
	protected static String intkey() {
		return "INT IDENTITY PRIMARY KEY";
	}

	/**
	 * Message of the SQLException thrown by inMaintenanceCkeck, so callers can recognise the
	 * maintenance case by text.
	 */
	public static final String DB_MAINTENANCE_IN_PROGRESS = "DB maintenance in progress";

	/**
	 * Read lock is shared by ordinary statements; the write lock is exclusive for maintenance, and
	 * being reentrant it lets the same thread nest read locks, as executeUpdate does through
	 * executePreparedStatement.
	 */
	protected final ReadWriteLock maintenanceLock = new ReentrantReadWriteLock();
	protected String url;
	protected String user;
	protected String pwd;
	/**
	 * Single shared connection; null means closed, and isOpened and isValid test exactly that.
	 */
	protected Connection connection;
	/**
	 * Set by open() and kept after close(); createConnection uses it for extra connections.
	 */
	private DataSource source;

	/**
	 * Builds the dialect-specific SQL builder for the concrete database.
	 */
	public abstract SqlBuilder createSqlBuilder();

	/**
	 * Called on every open() that is not a no-op, so a reopen gets a freshly set-up data source.
	 */
	protected abstract DataSource setupDataSource();

	/**
	 * Product name and version from the connection metadata, e.g. "NAME VERSION"; null when closed
	 * or when the metadata call throws.
	 */
	public String getVersion() {
		if (!isOpened())
			return null;
		try {
			return connection.getMetaData().getDatabaseProductName()
					+ " " + connection.getMetaData().getDatabaseProductVersion();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isOpened() {
		return connection != null;
	}

	/**
	 * Does nothing if a connection is already held; otherwise builds the data source, takes the
	 * shared connection and logs the elapsed time.
	 */
	public void open() throws SQLException {
		if(isOpened())
			return;
		logger.info("DB opening");
		long timeMs = System.currentTimeMillis();
		source = setupDataSource();
		connection = source.getConnection();
		// Integer division truncates to whole seconds, so 1500 ms logs as 1.
		long timeout = (System.currentTimeMillis() - timeMs) / 1000;
		logger.info("DB opened in "+ timeout + " sec. Type: " + getVersion());
	}
	
	/**
	 * Waits up to 10 seconds for the driver's liveness check; a closed connection or an
	 * SQLException both yield false.
	 */
	public boolean isValid() {
		try {
			return connection != null && connection.isValid(10);
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Opens a separate connection from the data source set up by open(); the caller owns it and
	 * must close it.
	 */
	public Connection createConnection() throws SQLException {
		return source.getConnection();
	}

	public void close() throws SQLException {
		if(!isOpened())
			return;
		logger.info("Closing DB");
		long timeMs = System.currentTimeMillis();
		// The finally clears the field even if close() throws, so isOpened reports false and a
		// later open() builds a new connection.
		try {
			connection.close();
		} finally {
			connection = null;
		}
		long timeout = (System.currentTimeMillis() - timeMs) / 1000;
		logger.info("DB closed in "+ timeout + " ms");
	}

	/**
	 * Binds the values to parameters 1..n in the collection's iteration order and adds them as one
	 * batch row; call once per row, then executePreparedStatement to run them.
	 */
	public void addPreparedStatementRecord(PreparedStatement st, Collection<Object> vals) throws SQLException {
		Iterator<Object> it = vals.iterator();
		int col = 1;
		while (it.hasNext()) {
			Object val = it.next();
			st.setObject(col, val);
			col++;
		}
		st.addBatch();
	}

	public int[] executePreparedStatement(PreparedStatement st) throws SQLException {
		readLock();
		try {
			// Returns one update count per batch row, in the order the rows were added.
			return st.executeBatch();
		} finally {
			// Runs on success and failure alike, so the statement's batch is always emptied and
			// ready for new rows.
			readUnlock();
			st.clearBatch();
		}
	}

	/**
	 * Prepares the SQL, binds one row of values and runs it as a single-row batch; the statement
	 * is closed by try-with-resources.
	 */
	public int executeUpdate(Connection conn, String sql, Collection<Object> vals) throws SQLException {
		readLock();
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("DB update:" + sql);
			addPreparedStatementRecord(st, vals);
			// The batch has exactly one row, so element 0 is its update count.
			return executePreparedStatement(st)[0];
		} finally {
			readUnlock();
		}
	}

	/**
	 * Runs unparameterised SQL under the read lock and returns the driver's update count.
	 */
	public int executeUpdate(Connection conn, String sql) throws SQLException {
		readLock();
		try (Statement st = conn.createStatement()) {
			if (logger.isLoggable(Level.FINEST))
				logger.finest("DB update "+ sql);
			return st.executeUpdate(sql);
		} finally {
			readUnlock();
		}
	}

	/**
	 * Runs a query under the read lock and returns the open ResultSet; the caller must close it,
	 * which also closes the statement where closeOnCompletion is supported.
	 */
	protected ResultSet executeQuery(Connection conn, String sql) throws SQLException {
		long t = 0;
		if (logger.isLoggable(Level.FINE)) {
			t = System.currentTimeMillis();
			logger.fine("DB executing query: " + sql);
		}

		readLock();
		try {
			Statement st = conn.createStatement();
			try {
				// Without this the statement would stay open after the caller closes the result
				// set.
				st.closeOnCompletion();
			} catch (AbstractMethodError e) {
				// driver does not implement closeOnCompletion
			}
			ResultSet set = st.executeQuery(sql);

			if (logger.isLoggable(Level.FINEST))
				logger.finest("DB executing query: " + (System.currentTimeMillis() - t) + "ms");
			// The read lock is released on return, so reading rows from the set is not covered by
			// it.
			return set;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Pair each readLock with readUnlock in a finally, as the helpers here do; an unmatched lock
	 * would stop writeLock from ever being granted.
	 */
	public void readLock() {
		maintenanceLock.readLock().lock();
	}

	public void readUnlock() {
		maintenanceLock.readLock().unlock();
	}

	/**
	 * Blocks until every read lock is released, then excludes all statement helpers until
	 * writeUnlock.
	 */
	public void writeLock() {
		maintenanceLock.writeLock().lock();
	}

	public void writeUnlock() {
		maintenanceLock.writeLock().unlock();
	}

	/**
	 * @return is db locked for maintaining operation
	 */
	public boolean inMaintenance() {
		// Fails when another thread holds the write lock; the thread holding the write lock itself
		// gets the read lock, so it sees false here.
		boolean ret = maintenanceLock.readLock().tryLock();
		if (ret)
			readUnlock();
		return !ret; // read lock unavailable means the write lock is held
	}

	/**
	 * Fails fast with DB_MAINTENANCE_IN_PROGRESS instead of blocking on readLock while maintenance
	 * runs.
	 */
	public void inMaintenanceCkeck() throws SQLException {
		if (inMaintenance())
			throw new SQLException(DB_MAINTENANCE_IN_PROGRESS);
	}

	/**
	 * Returns a new instance per call because SimpleDateFormat is not thread-safe; the pattern is
	 * 24-hour, e.g. "2000-01-31 13:05:09".
	 */
	public static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
}
