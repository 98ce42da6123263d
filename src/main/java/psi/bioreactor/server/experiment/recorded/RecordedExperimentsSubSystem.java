/*
 * Keeps a cache of experiments whose termination column is not empty, read from the database and
 * keyed by experiment id, and serves the master packet operations list, remove and import. A list
 * request turns an optional client filter into an SQL condition and reads the matching rows. It
 * creates or reuses one RecordedExperimentSubSystem per id and streams each one to the client
 * between start and done packets. Deletion removes the cached entry, deletes the experiment from
 * the database and broadcasts the removal. The reading and deleting methods synchronize on this
 * instance, which guards the HashMap cache.
 */
package psi.bioreactor.server.experiment.recorded;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.experiment.ExperimentFilter;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.ServerSubSystem;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.scripting.IRecordedExperiment;
import psi.bioreactor.server.scripting.IRecordedExperiments;

public class RecordedExperimentsSubSystem
		extends SubSystem
		implements IRecordedExperiments {

	private final static Logger logger = Logger.getLogger(RecordedExperimentsSubSystem.class.getName());

	/**
	 * Filled by addRecordedExperiment: an id is created and loaded once, and later reads return
	 * the same object. It is only touched from synchronized methods.
	 */
	private Map<Integer, RecordedExperimentSubSystem> experiments;
	private DatabaseSupport db;

	// ---------------------------------------------------------------
	// INITIALISATION
	// ---------------------------------------------------------------

	public RecordedExperimentsSubSystem(String component, ServerSubSystem parentHandler) {
		super(component, parentHandler);
		this.db = Server.getInstance().getDb();
		this.experiments = new HashMap<>();

		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			@Override
			public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
				switch (op) {
				case "list":
					handleListExp(connId, o);
					break;

				case "remove":
					// The remove payload is read as the integer experiment id.
					int id = o.getInt();
					handleDeleteExp(connId, id);
					break;

				case "import":
					// Runs the same import that startup runs when the EXP_IMPORT_OLD feature is
					// present, but on demand and without a feature check.
					OldExperiments old = new OldExperiments(RecordedExperimentsSubSystem.this);
					old.importExperiments();
					break;
				}
			}
		};
		setMasterHandler(handler);
	}

	@Override
	public void startup() throws ModuleException {
		super.startup();

		if (Server.hasFeature(Feature.EXP_IMPORT_OLD)) {
			OldExperiments old = new OldExperiments(this);
			old.importExperiments();
		}
	}

	// ---------------------------------------------------------------
	// LIST EXPERIMENTS (final function)
	private void sendList(Object connId, ExperimentFilter filter) {
		// During maintenance the client gets an error-marked done packet and no start packet, so
		// no list is sent.
		if (db.inMaintenance()) {
			sendPacket(connId, "#done", "DB maintenance in progress");
			return;
		}

		String sqlCondition = toSql(filter);
		if (logger.isLoggable(Level.FINE)) logger.fine(sqlCondition);

		// The client sees start, then one add per match, then done; if reading fails partway it
		// gets #done with the SQL error text instead.
		sendPacket(connId, "start");
		// run() called for every added experiment
		FoundExperimentAction matchAction = new FoundExperimentAction() {
			@Override
			public void run(RecordedExperimentSubSystem expSys) {
				// count lives in this action object so that the total can be logged after the read
				// returns.
				count++;
				sendPacket(connId, "add", expSys.experiment.serializeFull());
			}
		};
		try {
			// automatically apply default filters
			readExperimentsFromDb(connId, sqlCondition, matchAction);
			logger.info(path() + " found " + matchAction.count + " matching experiments");
			sendPacket(connId, "done");
		} catch (SQLException e) {
			sendPacket(connId, "#done", e.getMessage());
		}
	}

	// filter to SQL condition
	private String toSql(ExperimentFilter filter) {
		// A null filter means no extra condition, so readExperimentsFromDb applies only its
		// default conditions.
		if (filter == null) {
			return null;
		}

		SqlBuilder sql = db.createSqlBuilder();

		// Opens the group that holds the pattern and id filters; right() closes it in either
		// branch.
		sql.left();

		// always filter by name
		sql.filterPattern(filter, "name");
		// advanced filters
		if (Server.hasFeature(Feature.EXP_FILTERING)) {
			sql.filterPattern(filter, "group_name")
					.filterPattern(filter, "termination")
					.filterInt(filter, "started_by")
					.filterInt(filter, "stopped_by")
					.filterPattern(filter, "organism")
					.filterPattern(filter, "inoculum")
					.filterPattern(filter, "medium")
					.filterPattern(filter, "gassing")
					.filterPattern(filter, "notes")
					.filterInt(filter, "exp_id");

			sql.right();

			// remove unnecessary '()'
			if (sql.isDummy()) {
				sql.clear();
			}

			// time is special
			int durationFromSec = filter.getDurationFrom();
			int durationToSec = filter.getDurationTo();
			//need to compare with DB; transform client data to DB's timezone
			long cliStartFromMs = filter.getCreatedFrom();;
			// Client millisecond timestamps are formatted with the database date format and
			// compared with the start column as quoted strings.
			SimpleDateFormat fmt = DatabaseCore.createDateFormat();
			if (cliStartFromMs > 0) {
				String startFromStr = fmt.format(new Date(cliStartFromMs));
				if (sql.canCond()) sql.and();
				sql.gte("start", sql.quote(startFromStr));
			}
			long cliStartToMs = filter.getCreatedTo();
			if (cliStartToMs > 0) {
				String startToStr = fmt.format(new Date(cliStartToMs));
				if (sql.canCond()) sql.and();
				sql.lte("start", sql.quote(startToStr));
			}
			if (durationFromSec > 0) {
				if (sql.canCond()) sql.and();
				sql.gte("duration", durationFromSec);
			}
			if (durationToSec > 0) {
				if (sql.canCond()) sql.and();
				sql.lte("duration", durationToSec);
			}
		} else {
			sql.right();
			// remove unnecessary '()'
			if (sql.isDummy()) {
				sql.clear();
			}
		}

		// If nothing at all was added, null is returned rather than an empty string.
		return (sql.isDummy() ? null : sql.toString());
	}

	// ---------------------------------------------------------------
	// DELETE EXPERIMENT (final function)

	@Override
	public boolean deleteExperiment(int id) {
		// With a null connection no packet goes to a single client; only the broadcast on success
		// happens.
		return handleDeleteExp(null, id);
	}

	private synchronized boolean handleDeleteExp(Object connId, int id) {
		// Only experiments already in the cache can be deleted; an id that no list request has
		// read gives false.
		RecordedExperimentSubSystem sys = experiments.remove(id);
		if (sys != null) {
			String name = sys.getName();
			try {
				sys.deleteFromDb();
				logger.info("Experiment #" + id + " '" + name + "' was deleted by " + Server.getPersonName(connId));
			} catch (SQLException e) {
				logger.severe("Experiment #" + id + " '" + name + "' not deleted:" + e);
				// On failure the entry is put back so the cache still matches the database, and
				// the requester gets an error-marked remove.
				experiments.put(id, sys);
				if (connId != null) {
					sendPacket(connId, "#remove", id);
				}
				return false;
			}
			// recipient may be web
			sendPacketToAll("remove", id);
			return true;
		} else if (connId != null) {
			// recipient is web
			sendPacket(connId, "remove", id);
		}

		return false;
	}

	// ---------------------------------------------------------------
	// READ FROM DB
	// ---------------------------------------------------------------

	private synchronized int readExperimentsFromDb(Object connId, String sqlCondition, FoundExperimentAction run) throws SQLException {
		List<String> path = path();
		logger.info(path + " reading experiments from DB");

		int count = 0;
		// Without a resolved person no query runs and 0 is returned, so the caller's action never
		// fires.
		PersonBase person = Server.getPerson(connId);
		if (person == null) {
			return 0;
		}

		// list only [Idle] experiments to developers
		SqlBuilder bld = db.createSqlBuilder();
		// The base condition keeps only rows with a non-empty termination; non-developers also
		// never see experiments named [Idle].
		bld.neq("termination", bld.quote(""));
		if (!person.hasAccess(Role.DEVELOPER)) {
			bld.and().neq("name", bld.quote("[Idle]"));
		}
		if (sqlCondition != null && !sqlCondition.isEmpty()) {
			// The caller's condition is wrapped in parentheses so that its own operators bind
			// inside it and not against the default conditions.
			bld.and().left().plain(sqlCondition).right();
		}

		try (
				Connection conn = db.createConnection();
				ResultSet set = db.loadExperiments(conn, bld.toString())) {
			while (set.next()) {
				// read experiment
				int id = set.getInt("exp_id");
				if (logger.isLoggable(Level.FINE)) logger.info(path + " reading experiment #" + id);
				// Reuses a cached object when the id is already known, so repeated lists do not
				// reload accessories.
				RecordedExperimentSubSystem expSys = addRecordedExperiment(conn, id, set);
				count++;
				if (run != null) {
					run.run(expSys);
				}
			}
			DatabaseSupport.closeStatement(set);
		} catch (SQLException e) {
			// The database layer sees the exception first; it is then logged and rethrown to the
			// caller.
			db.handleSQLException(e);
			logger.log(Level.SEVERE, "", e);
			throw e;
		}

		logger.info(path + " reading experiments from DB done");
		return count;
	}

	/**
	 * Loads one experiment by id on the caller's connection, which stays open; errors are only
	 * logged, and an id that is already cached is not reloaded.
	 */
	public synchronized void readExperimentFromDb(Connection conn, int id) {
		try (ResultSet set = db.loadExperiment(conn, id)) {
			while (set.next()) {
				addRecordedExperiment(conn, id, set);
			}
			DatabaseSupport.closeStatement(set);
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "", e);
		}
	}

	private RecordedExperimentSubSystem addRecordedExperiment(Connection conn, int id, ResultSet set) throws SQLException {
		RecordedExperimentSubSystem expSys = experiments.get(id);
		if (expSys == null) {
			expSys = new RecordedExperimentSubSystem(id, this);
			// Fields are taken from the current row first; then accessories are read on the same
			// connection, and only after that is the object cached.
			expSys.loadExperiment(conn, set);
			expSys.readAccessoriesFromDb(conn);
			experiments.put(id, expSys);
		}
		return expSys;
	}

	// ---------------------------------------------------------------
	// IRecordedExperiments
	// ---------------------------------------------------------------

	/**
	 * The recorded experiments that match the filter (all with a null one), as the system user
	 * sees them; an empty list on a database error.
	 */
	@Override
	public Collection<? extends IRecordedExperiment> experiments(ExperimentFilter filter) {
		// The action fills this list while readExperimentsFromDb holds the lock; a database error
		// leaves whatever was found before it.
		final List<RecordedExperimentSubSystem> found = new ArrayList<>();
		try {
			readExperimentsFromDb(null, toSql(filter), new FoundExperimentAction() {
				@Override
				public void run(RecordedExperimentSubSystem expSys) {
					found.add(expSys);
				}
			});
		} catch (SQLException e) {
			logger.severe("Error reading experiments: " + e);
		}
		return found;
	}

	private void handleListExp(Object connId, ParBase o) {
		ExperimentFilter filter = null;
		// A null payload means an unfiltered list.
		if (!o.isNull()) {
			filter = new ExperimentFilter();
			filter.deserialize(o);
			// this is necessary if filter contains date strings
			// for example from scripting language
			filter.convertTimes(connId, getServer());
		}
		sendList(connId, filter);
	}

	// ---------------------------------------------------------------

	private static abstract class FoundExperimentAction {

		/**
		 * Only the action built in sendList increments this; readExperimentsFromDb keeps its own
		 * separate count.
		 */
		int count;

		public abstract void run(RecordedExperimentSubSystem expSys);
	}
}
