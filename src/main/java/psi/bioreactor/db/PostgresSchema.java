package psi.bioreactor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import psi.bioreactor.core.config.ConfigSession;

public class PostgresSchema extends DatabaseSchema {
	private final static Logger logger = Logger.getLogger(PostgresSchema.class.getName());
	private final static int PORT = 5432;

	public PostgresSchema() {
		// Empty user and password on localhost at port 5432.
		this("", "");
	}

	public PostgresSchema(String user, String pwd) {
		this(createTcpUrl("localhost:" + PORT), user, pwd);
	}

	public PostgresSchema(String url, String user, String pwd) {
		// These fields are inherited; the data source reads them at each connection, not once
		// here.
		this.url = url;
		this.user = user;
		this.pwd = pwd;
	}

	public static String createTcpUrl(String addr) {
		return "jdbc:postgresql://" + addr + "/brdb";
	}

	@Override
	protected void extraSchemaInit() {
	}

	@Override
	protected DataSource setupDataSource() {
		DataSource ds = new AbstractDataSource() {

				@Override
				public Connection getConnection(String username, String password) throws SQLException {
					// Each call opens a new connection; nothing is pooled.
					return DriverManager.getConnection(PostgresSchema.this.url, username, password);
				}

				@Override
				public Connection getConnection() throws SQLException {
					// The no-argument form uses the credentials stored on the schema.
					return getConnection(PostgresSchema.this.user, PostgresSchema.this.pwd);
				}
			};
		return ds;
	}

	@Override
	public SqlBuilder createSqlBuilder() {
		// The plain builder writes H2 syntax such as CREATE CACHED TABLE, which executeUpdate
		// rewrites.
		return new SqlBuilder();
	}

	/**
	 * The schema's SQL is H2's: its table, view and column words become PostgreSQL's.
	 */
	@Override
	public int executeUpdate(Connection conn, String sql) throws SQLException {
		// For example "id INT IDENTITY, t DATETIME, v DOUBLE, b VARBINARY(16)" becomes "id SERIAL,
		// t TIMESTAMP, v DOUBLE PRECISION, b BYTEA".
		return super.executeUpdate(conn, sql.replace("CREATE CACHED TABLE", "CREATE TABLE")
				.replace("VIEW IF NOT EXISTS", "VIEW").replace("INT IDENTITY", "SERIAL")
				.replace(" DATETIME", " TIMESTAMP").replace(" DOUBLE", " DOUBLE PRECISION")
				.replaceAll("VARBINARY\\(\\d+\\)", "BYTEA"));
	}

	/**
	 * PostgreSQL has no SHUTDOWN: the server keeps the database.
	 */
	@Override
	protected void doShutdown(int level) {
		// nothing
	}

	@Override
	protected void start(int port) {
		// nothing
	}

	@Override
	protected void shutdown(int level, int port) {
		// nothing
	}

	/**
	 * The database's address (db.host, host or host:port) and its user (db.user, db.pwd) come from
	 * bioreactor-server.config, as the server reads them.
	 */
	public static void main(String[] args) {
		ConfigSession cfg = ConfigSession.createInstance("bioreactor-server.config", false);
		// A missing db.host falls back to localhost:5432, and missing credentials become empty
		// strings.
		PostgresSchema db = new PostgresSchema(createTcpUrl(cfg.getProperty("db.host", "localhost:" + PORT)),
				cfg.getProperty("db.user", ""), cfg.getProperty("db.pwd", ""));
		db.doAction(args);
	}
}
