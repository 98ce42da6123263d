/*
 * Server-side calibration bound to a ServerAccessoryBase that can fill itself from the calibration
 * tables and store itself through the server's DatabaseSupport. Loading reads the main row, then
 * the calibration points and the function constants through the same connection, so that
 * connection must stay open for the whole call. Helpers return the function constants in stored or
 * reversed order, or copy them into an Object array.
 */
package psi.bioreactor.server.calibration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.calibration.AccessoryCalibration;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.db.DatabaseSupport;

public class ServerAccessoryCalibration extends AccessoryCalibration<ServerAccessoryBase<?, ?>> {
	public ServerAccessoryCalibration() {
		this(null);
	}

	public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc) {
		super(acc);
	}

	public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc, String calibType) {
		this(acc, calibType, null);
	}

	public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc, String calibType, String calibName) {
		this(acc, calibType, calibName, null);
	}

	public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc, String calibType, String calibName, Calibrator calibrator) {
		// Without an accessory the device id is 0. The calibrator's constants are cloned, so later
		// changes to the calibrator's array do not alter this calibration.
		super(acc, acc == null ? 0 : acc.getDevice().getId(), calibType, calibName);

		if (calibrator != null) {
			funcConsts = calibrator.funcConsts().clone();
		}
	}

	public void setAccessory(ServerAccessoryBase<?, ?> accP) {
		acc = accP;
	}

	@Override
	public void setUserId(int uid) {
		super.setUserId(uid);
		PersonBase person = Server.getPersonById(userId);
		if (person != null) {
			setUserName(person.getFullName());
		}
		else {
			setUserName("");
		}
	}

	public void loadFromDb(int calId) throws SQLException {
		DatabaseSupport db = Server.getInstance().getDb();

		try (Connection conn = db.createConnection(); ResultSet set = db.loadCalibration(conn, calId)) {
			// An id with no row is reported as an SQLException, which passes through
			// handleSQLException like any other database error before being rethrown.
			if (!set.next()) {
				throw new SQLException("Not found");
			}
			loadFromDb(conn, set);
		}
		catch (SQLException e) {
			db.handleSQLException(e);
			throw e;
		}
	}

	public void loadFromDb(Connection conn, ResultSet set) throws SQLException {
		this.setId(set.getInt("calib_id"));
		this.setType(set.getString("calib_key"));
		this.accKey = set.getString("acc_key");
		this.setCustomName(set.getString("calib_name"));
		this.setAccessorySn(set.getString("acc_sn"));
		this.setDeviceId((int)set.getLong("dev_id"));
		this.setUserId(set.getInt("user_id"));

		Timestamp createdStamp = set.getTimestamp("create_time");
		if (createdStamp != null) {
			createdMs = createdStamp.getTime();
		}
		else {
			createdMs = 0L;
		}

		String funcStr = set.getString("func_type");
		// valueOf needs the stored name to match an ECalibFunction constant exactly; otherwise it
		// throws IllegalArgumentException, or NullPointerException for a null column.
		funcType = ECalibFunction.valueOf(funcStr);
		// The array is sized from the function type before the constant rows are read, so
		// setFuncConst writes into a fresh zero-filled array.
		funcConsts = new double[funcType.getConstsCount()];

		this.setNotes(set.getString("notes"));

		DatabaseSupport db = Server.getInstance().getDb();

		try (ResultSet pset = db.loadCalibrationPoints(conn, this.getId())) {
			// Points are appended through addPoint in the order the result set returns them.
			while (pset.next()) {
				double raw = pset.getDouble("raw");
				double std = pset.getDouble("std");
				addPoint(raw, std);
			}
		}

		try (ResultSet cset = db.loadCalibrationConsts(conn, this.getId())) {
			while (cset.next()) {
				int constId = cset.getInt("calib_const_id");
				double constVal = cset.getDouble("calib_const_value");
				setFuncConst(constId, constVal);
			}
		}
	}

	public void saveToDb() throws SQLException {
		DatabaseSupport db = Server.getInstance().getDb();

		// The creation time is stamped just before the insert.
		this.createdMs = System.currentTimeMillis();

		db.addCalibration(this);
	}

	public double[] funcConsts() {
		return funcConsts;
	}

	/**
	 * Example: {1.0, 2.0, 3.0} becomes {3.0, 2.0, 1.0}; a null array gives null.
	 */
	public double[] funcConstsReversed() {
		if (funcConsts == null) {
			return null;
		}
		double[] reversed = new double[funcConsts.length];
		for (int i = 0; i < funcConsts.length; ++i) {
			reversed[i] = funcConsts[funcConsts.length - i - 1];
		}
		return reversed;
	}

	/**
	 * The first offset slots stay null and the boxed constants follow them. For example, offset 1
	 * with {2.0, 3.0} gives {null, 2.0, 3.0}.
	 */
	public static Object[] copyToObjArray(int offset, double[] consts) {
		Object[] args = new Object[consts.length + offset];
		for (int i = 0; i < consts.length; ++i) {
			args[i + offset] = consts[i];
		}
		return args;
	}
}
