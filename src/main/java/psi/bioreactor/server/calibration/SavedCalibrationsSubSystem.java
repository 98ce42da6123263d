/*
 * Serves client requests for stored calibrations. A master handler routes the list, remove, load
 * and save operations to private handlers, which read or write through the server's
 * DatabaseSupport and reply to the requesting connection. Failures go back to the requester under
 * the operation name prefixed with '#'. Successful saves and removals are broadcast so other
 * clients can update. Listing turns an optional CalibrationFilter into an SQL condition, loads the
 * matching rows as ServerAccessoryCalibration objects and sends their serialized forms as one
 * sequence.
 */
package psi.bioreactor.server.calibration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.calibration.AccessoryCalibration;
import psi.bioreactor.core.calibration.CalibrationFilter;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.db.DatabaseSupport;

public class SavedCalibrationsSubSystem extends SubSystem {
	private static final Logger logger = Logger.getLogger(SavedCalibrationsSubSystem.class.getName());
	/**
	 * Taken once from the server at construction and shared by every handler below.
	 */
	private DatabaseSupport db;

	public SavedCalibrationsSubSystem(String component, PacketHandler parentHandler) {
		super(component, parentHandler);

		db = Server.getInstance().getDb();

		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			@Override
			public void handlePacket(Object connId, String op, ParBase par, boolean isError) throws Exception {
				// Operations other than these four are ignored without any reply.
				switch (op) {
					case "list":
						handleCalibList(connId, par);
						break;
					case "remove":
						handleCalibRemove(connId, par);
						break;
					case "load":
						handleCalibLoad(connId, par);
						break;
					case "save":
						handleCalibSave(connId, par);
						break;
				}
			}
		};
		setMasterHandler(handler);
	}

	/**
	 * A null filter gives a null condition, so every calibration is loaded; the array keeps the
	 * order in which the database returned the rows.
	 */
	private ParBase[] createList(CalibrationFilter filter) throws SQLException {
		String sql = toSql(filter);
		List<AccessoryCalibration<?>> list = loadCalibrations(sql, false);

		int size = list.size();
		ParBase[] arr = new ParBase[size];
		int i = 0;
		for (AccessoryCalibration<?> calib: list) {
			arr[i++] = calib.serialize();
		}

		return arr;
	}

	/**
	 * Converts a CalibrationFilter object to a WHERE clause sql expression.
	 * @param filter CalibrationFilter object containing filter settings.
	 * @return WHERE clause (without the WHERE string itself)
	 */
	private String toSql(CalibrationFilter filter) {
		if (filter == null) {
			return null;
		}

		SqlBuilder sql = db.createSqlBuilder();

		sql.left().filterPattern(filter, "acc_key").
				filterPattern(filter, "calib_key").
				filterPattern(filter, "acc_sn").
				filterPattern(filter, "notes").
				filterInt(filter, "user_id").
				filterInt(filter, "dev_id").
				filterInt(filter, "calib_id");

		sql.right();

		// If the pattern and id filters leave the builder dummy, it is cleared so the
		// creation-time conditions start from an empty expression.
		if (sql.isDummy()) {
			sql.clear();
		}

		// Creation time
		long cliStartFromMs = filter.getCreatedFrom();
		SimpleDateFormat fmt = DatabaseCore.createDateFormat();
		// A bound of zero or less means no limit.
		if (cliStartFromMs > 0) {
			String startFromStr = fmt.format(new Date(cliStartFromMs));
			// and() is inserted only when canCond() reports an earlier condition, so a filter that
			// has only time bounds yields just the gte/lte terms.
			if (sql.canCond()) {
				sql.and();
			}
			sql.gte("create_time", sql.quote(startFromStr));
		}
		long cliStartToMs = filter.getCreatedTo();
		if (cliStartToMs > 0) {
			String startToStr = fmt.format(new Date(cliStartToMs));
			if (sql.canCond()) {
				sql.and();
			}
			sql.lte("create_time", sql.quote(startToStr));
		}

		String sqlCondition = sql.toString();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(sqlCondition);
		}

		// Null tells loadCalibrations to apply no condition, so a filter that sets nothing lists
		// everything.
		return sql.isDummy() ? null : sql.toString();
	}

	/**
	 * The owner fields come from the person logged in on connId and overwrite whatever the client
	 * sent. Without such a person nothing is stored and an error notify is sent back.
	 */
	public void saveCalibration(Object connId, ServerAccessoryCalibration calib, boolean notifyOnClient) throws SQLException {
		String name = calib.getAccessoryKey();

		PersonBase person = Server.getPerson(connId);
		if (person == null) {
			sendPacket(connId, "#save-notify", "No such person");
			return;
		}
		calib.setUserId(person.getId());
		// setUserId already resolves a name by id; setting the full name afterwards makes the
		// connected person's name win.
		calib.setUserName(person.getFullName());

		try {
			db.addCalibration(calib);

			addNotify(connId, calib, notifyOnClient);
		}
		catch (SQLException e) {
			// The client gets the accessory key and the database message, and the exception is
			// rethrown so the caller can log it.
			sendPacket(connId, "#save-notify", name + ": " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Sends notifies to clients that a calibration has been saved.
	 * @param connId Originator connection
	 * @param calib Accessory calibration
	 * @param notifyOnClient true to notify the other clients and send a save-notify back to the originator,
	 *                       false to notify all the clients alike
	 */
	public void addNotify(Object connId, AccessoryCalibration<?> calib, boolean notifyOnClient) {
		ParBase shortObj = calib.serializeShort();

		if (notifyOnClient) {
			// Send notify to all the clients (except connId)
			sendPacketToAllBut(connId, "save", shortObj);
			// Back to the originating client
			sendPacket(connId, "save-notify", shortObj);
		}
		else {
			sendPacketToAll("save", shortObj);
		}
	}

	private void handleCalibRemove(Object connId, ParBase par) {
		// par carries only the calibration id; on success every client, the requester included,
		// receives the removal.
		int id = par.getInt();

		try {
			db.deleteCalibration(id);

			sendPacketToAll("remove", id);
		}
		catch (SQLException e) {
			logger.severe("Error deleting calibration from DB: " + e);
			// No error message so far
			sendPacket(connId, "#remove", id);
		}
	}

	private List<AccessoryCalibration<?>> loadCalibrations(String sqlCond, boolean full) throws SQLException {
		// The maintenance check runs before any connection is opened.
		db.inMaintenanceCkeck();
		List<AccessoryCalibration<?>> list = new ArrayList<>();

		// Each row is filled in while the connection is still open, because loadFromDb queries
		// points and constants through it; try-with-resources closes both afterwards.
		try (Connection conn = db.createConnection(); ResultSet set = db.loadCalibrations(conn, sqlCond, 0)) {
			while (set.next()) {
				ServerAccessoryCalibration calib = new ServerAccessoryCalibration();
				synchronized (calib) {
					calib.loadFromDb(conn, set);
				}
				list.add(calib);
			}
		}
		catch (SQLException e) {
			// SQL errors are first passed to the database's own handler and then rethrown to the
			// caller.
			db.handleSQLException(e);
			throw e;
		}

		return list;
	}

	private void handleCalibSave(Object connId, ParBase par) {
		ServerAccessoryCalibration calib = new ServerAccessoryCalibration();
		calib.deserialize(par);
		try {
			saveCalibration(connId, calib, true);
		}
		catch (SQLException e) {
			logger.severe("Error saving calibration to DB: " + e);
		}
	}

	private void handleCalibLoad(Object connId, ParBase par) {
		int id = par.getInt();
		boolean error = false;
		AccessoryCalibration<?> calib = null;
		try {
			List<AccessoryCalibration<?>> list = loadCalibrations("calib_id=" + id, true);
			// An unknown id gives an empty list, and the client then gets a normal 'load' reply
			// that carries null rather than an error.
			calib = list.isEmpty() ? null : list.get(0);
		}
		catch (SQLException ex) {
			logger.severe("Error deserializing calibration #" + id + ": " + ex);
			error = true;
			sendPacket(connId, "#load", ex.getMessage());
		}

		if (!error) {
			sendPacket(connId, "load", calib);
		}
	}

	/**
	 * Handles saved calibrations list request.
	 * @param connId Client connection ID.
	 * @param par List filter parameters
	 */
	private void handleCalibList(Object connId, ParBase par) {
		CalibrationFilter filter = null;
		// A null parameter means no filter, so the full list is sent.
		if (!par.isNull()) {
			filter = new CalibrationFilter();
			filter.deserialize(par);
			filter.convertTimes(connId, getServer());
		}

		try {
			Object[] arr = createList(filter);
			// The serialized calibrations go out as one ParSequence; an empty result still
			// produces a 'list' reply.
			sendPacket(connId, "list", ParSequence.newVA(arr));
		}
		catch (SQLException e) {
			sendPacket(connId, "#list", e.getMessage());
		}
	}

}
