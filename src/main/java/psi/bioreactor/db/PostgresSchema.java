package psi.bioreactor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * PostgreSQL schema on database brdb. No server is started or stopped here.
 */
public class PostgresSchema extends DatabaseSchema {
	private final static Logger logger = Logger.getLogger(PostgresSchema.class.getName());
	private final static int PORT = 5432;

	public PostgresSchema() {
		this("", "");
	}

	public PostgresSchema(String user, String pwd) {
		// The default target is localhost:5432.
		this(createTcpUrl("localhost:" + PORT), user, pwd);
	}

	public PostgresSchema(String url, String user, String pwd) {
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
		// Each getConnection call opens a new DriverManager connection, with no pooling.
		DataSource ds = new AbstractDataSource() {

				@Override
				public Connection getConnection(String username, String password) throws SQLException {
					return DriverManager.getConnection(PostgresSchema.this.url, username, password);
				}

				@Override
				public Connection getConnection() throws SQLException {
					return getConnection(PostgresSchema.this.user, PostgresSchema.this.pwd);
				}
			};
		return ds;
	}

	@Override
	public SqlBuilder createSqlBuilder() {
		return new SqlBuilder();
	}

	@Override
	protected void start(int port) {
		// nothing
	}

	@Override
	protected void shutdown(int level, int port) {
		// nothing
	}

	public static void main(String[] args) {
		PostgresSchema db = new PostgresSchema();
		db.doAction(args);
	}
}
