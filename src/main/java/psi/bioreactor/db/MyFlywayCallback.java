/*
 * Before Flyway runs versioned migrations 12 and 20, this callback reshapes existing data through
 * the DatabaseSchema it was given; every other callback is empty. beforeEachMigrate picks the step
 * by the migration's version text. Each step builds its SQL with builders from db and runs it on
 * the connection Flyway supplies. Any SQLException is logged and rethrown as FlywayException,
 * which stops the migration.
 */
package psi.bioreactor.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.callback.FlywayCallback;

public class MyFlywayCallback implements FlywayCallback {
	private final static Logger logger = Logger.getLogger(MyFlywayCallback.class.getName());

	/**
	 * Creates the builders and runs the generated SQL; set once by the package-private
	 * constructor.
	 */
	private final DatabaseSchema db;

	MyFlywayCallback(DatabaseSchema db) {
		this.db = db;
	}

	@Override
	public void beforeClean(Connection connection) {
	}

	@Override
	public void afterClean(Connection connection) {
	}

	@Override
	public void beforeMigrate(Connection connection) {
	}

	@Override
	public void afterMigrate(Connection connection) {
	}

	@Override
	public void beforeEachMigrate(Connection connection, MigrationInfo info) {
		// Matching is on the exact version string, so "12" runs preMigrate12 but "12.1" runs
		// nothing.
		String version = info.getVersion().getVersion();
		switch (version) {
			case "12":
				preMigrate12(connection);
				break;
			case "20":
				preMigrate20(connection);
				break;
		}
	}

	private void preMigrate12(Connection connection) {
		logger.info("Mig 12: started");
		SqlBuilder bld = db.createSqlBuilder();
		// One row per (exp_id, key) pair with its row count and largest acc_id; e.g. acc_ids 3 and
		// 7 for exp 5, key k give count 2, max 7.
		bld.select("COUNT(*)", "MAX(acc_id)", "key", "exp_id").from("exp_acc_table").groupBy("exp_id", "key").orderBy(true, "exp_id");
		try (ResultSet set2 = db.executeQuery(connection, bld.toString())) {
			while (set2.next()) {
				int count = set2.getInt(1);
				// MAX(acc_id), the surviving id.
				int maxAccId = set2.getInt(2);
				String accKey = set2.getString("key");
				int expId = set2.getInt("exp_id");
				if (count > 1) {
					logger.info("Mig 12: exp_id=" + expId + " acc='" + accKey + "' count=" + count);
					SqlBuilder updBld = db.createSqlBuilder();
					// Data rows of this experiment that point at any acc_id of the duplicate set
					// are repointed to the survivor; in the example, rows on 3 or 7 become 7.
					updBld.update("data_table").set("acc_id", maxAccId).where().eq("exp_id", expId).and().inAny("acc_id").left().select("acc_id").from("exp_acc_table").where().eq("exp_id", expId).and().eq("key", updBld.quote(accKey)).right();
					db.executeUpdate(connection, updBld.toString());
					// The delete must follow the update, since the update's subquery finds the
					// duplicate ids in exp_acc_table; deleting first would leave rows on acc_id 3
					// unchanged.
					SqlBuilder delBld = db.createSqlBuilder();
					delBld.deleteFrom("exp_acc_table").where().eq("key", delBld.quote(accKey)).and().eq("exp_id", expId).and().neq("acc_id", maxAccId);
					db.executeUpdate(connection, delBld.toString());
					// Each merged pair is committed alone when auto-commit is off, so earlier
					// pairs stay done if a later one fails.
					if (!connection.getAutoCommit()) {
						connection.commit();
					}
				}
			}
			logger.info("Mig 12: finished");
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "preMigrate12", e);
			throw new FlywayException("Mig 12 failed", e);
		}
	}

	private void preMigrate20(Connection connection) {
		logger.info("Mig 20: started");
		SqlBuilder bld = db.createSqlBuilder();
		// Picks accumulators keyed 'od-sensors.od-delta' on experiments with no proto_id whose
		// name is not '[Idle]'.
		bld.select("acc_id").from("exp_acc_table A").innerJoin("exp_table E").on("A.exp_id", "E.exp_id").where().isNull("E.proto_id").and().neq("E.name", "'[Idle]'").and().eq("A.key", "'od-sensors.od-delta'");
		try (ResultSet set = db.executeQuery(connection, bld.toString())) {
			while (set.next()) {
				int accId = set.getInt(1);
				logger.info("Mig 20: acc_id=" + accId);
				SqlBuilder updBld = db.createSqlBuilder();
				// Produces "UPDATE data_table SET value=-value WHERE value IS NOT NULL AND acc_id
				// = n", flipping the sign of each stored value.
				updBld.update("data_table").set("value", "-value").where().isNotNull("value").and().eq("acc_id",accId);
				db.executeUpdate(connection, updBld.toString());
			}
			// All updates of this step are committed together, so a failure rolls every one of
			// them back.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			logger.info("Mig 20: finished");
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "preMigrate20", e);
			try {
				if (!connection.getAutoCommit()) {
					connection.rollback();
				}
			} catch (SQLException e2) {
				// A failed rollback is attached to the original error instead of replacing it.
				e.addSuppressed(e2);
			}
			throw new FlywayException("Mig 20 failed", e);
		}
	}

	@Override
	public void afterEachMigrate(Connection connection, MigrationInfo info) {
	}

	@Override
	public void beforeValidate(Connection connection) {
	}

	@Override
	public void afterValidate(Connection connection) {
	}

	@Override
	public void beforeBaseline(Connection connection) {
	}

	@Override
	public void afterBaseline(Connection connection) {
	}

	@Override
	public void beforeInit(Connection connection) {
	}

	@Override
	public void afterInit(Connection connection) {
	}

	@Override
	public void beforeRepair(Connection connection) {
	}

	@Override
	public void afterRepair(Connection connection) {
	}

	@Override
	public void beforeInfo(Connection connection) {
	}

	@Override
	public void afterInfo(Connection connection) {
	}
}
