/*
 * Connects to an H2 server over TCP on port 9092 and appends the event listener settings from
 * H2Schema to the URL. Backup is done with H2's BACKUP TO statement.
 */
package psi.bioreactor.server.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import psi.bioreactor.db.H2Schema;
import psi.bioreactor.db.SqlBuilder;

/**
 * H2 database JDBC implementation.
 */
public class H2 extends DatabaseSupport {
	private static final int PORT = 9092;

	/**
	 * Defaults to the 'brdb' database on localhost with empty credentials.
	 */
	public H2() {
		this("localhost", "brdb");
	}

	public H2(String host, String db) {
		this(host, db, "", "");
	}

	public H2(String host, String db, String user, String pwd) {
		super("jdbc:h2:tcp:" + host + ":" + PORT + "/" + db + H2Schema.EVENT_LISTENER_CFG, user, pwd);
	}

	@Override
	protected void backupImpl(Connection conn, String file) throws SQLException {
		try (Statement st = connection.createStatement()) {
			// Escape quotes so the file name stays a single SQL literal
			String sql = "BACKUP TO '" + file.replace("'", "''") + "'";

			// For example, the path a'b.zip is sent as BACKUP TO 'a''b.zip'.
			st.execute(sql);
		}
	}

	@Override
	protected String getDriverClassName() {
		return "org.h2.Driver";
	}

	@Override
	public SqlBuilder createSqlBuilder() {
		return new SqlBuilder();
	}
}
