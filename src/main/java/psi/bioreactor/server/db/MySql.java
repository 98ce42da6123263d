/*
 * Database support for MySQL, built from the host, database name and credentials; SQL is generated
 * with the plain SqlBuilder.
 */
package psi.bioreactor.server.db;

import java.sql.Connection;
import java.sql.SQLException;

import psi.bioreactor.db.SqlBuilder;

/**
 * MySQL JDBC implementation.
 */
public class MySql extends DatabaseSupport {
	public MySql(String host, String db, String user, String pwd) {
		super("mysql:FIXME" + host + "/" + db, user, pwd);
	}

	@Override
	protected void backupImpl(Connection conn, String file) throws SQLException {
	}

	@Override
	protected String getDriverClassName() {
		return null;
	}

	@Override
	public SqlBuilder createSqlBuilder() {
		return new SqlBuilder();
	}
}
