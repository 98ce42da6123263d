/*
 * Connects to PostgreSQL through the org.postgresql.Driver JDBC driver and uses the plain
 * SqlBuilder.
 */
package psi.bioreactor.server.db;

import java.sql.Connection;
import java.sql.SQLException;

import psi.bioreactor.db.SqlBuilder;

public class Postgres extends DatabaseSupport {
	private static final int PORT = 5432;

	public Postgres() {
		this("localhost", "brdb");
	}

	public Postgres(String host, String db) {
		this(host, db, "", "");
	}

	public Postgres(String host, String db, String user, String pwd) {
		super("jdbc:postgresql://" + host + ":" + PORT + "/" + db, user, pwd);
	}

	@Override
	protected void backupImpl(Connection conn, String file) throws SQLException {
	}

	@Override
	protected String getDriverClassName() {
		return "org.postgresql.Driver";
	}

	@Override
	public SqlBuilder createSqlBuilder() {
		return new SqlBuilder();
	}
}
