/*
 * Adapts a shared accessory model to a live device, turning device answers and periodic actions
 * into stored and broadcast experiment records. Device responses enter through
 * handleAccessoryResponse, and local value changes through handleAccessoryChange; both pass
 * through handleAccessoryInt. That method updates the error state, the value history and the
 * experiment record. The action thread calls doActionWrapper, which decides whether the abstract
 * doAction runs and stamps the last recording and reporting times that response handling later
 * reuses as action timestamps. Suspension swaps the active protocol config between running and
 * suspend configs. Calibration state lives in per-type calibrators and database calibration ids.
 */
package psi.bioreactor.server.accessories;

import java.awt.Color;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.config.UserConfig;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.license.LicenseManagerBase;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.regression.ETrendFunction;
import psi.bioreactor.core.regression.Regression;
import psi.bioreactor.core.regression.RegressionDataProvider;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.calibration.IAccessoryCalibration;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.license.LicenseException;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.scripting.accessories.IDataHistory;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

// ----------------------------------------------------------------------------
// Accessory base
// ----------------------------------------------------------------------------
public abstract class ServerAccessoryBase<T extends AccessoryBase, U extends DeviceSubSystem> implements IServerAccessory, PacketSerializable {
	/**
	 * Shared by all accessory instances; it reports suspend-period clamping, bad suspend patterns
	 * and calibration load or save failures.
	 */
	private static final Logger logger = Logger.getLogger(ServerAccessoryBase.class.getName());

	/**
	 * Default reporting period for regulators when neither the device nor the accessory config
	 * gives "nonRecordingActionPeriod".
	 */
	private static final int DEFAULT_REGULATOR_UPDATE_PERIOD_SEC				= 10;
	/**
	 * Fallback for the "suspendTimeout" lookup done once in the constructor; it also caps the
	 * recording period of suspendable accessories.
	 */
	private static final int DEFAULT_SUSPEND_TIMEOUT_SEC						= 4;
	private static final int DEFAULT_SIMPLE_REPORTING_ACTION_PERIOD_SEC			= 10;
	private static final int DEFAULT_EXTENDED_REPORTING_ACTION_PERIOD_SEC		= 60;
	/**
	 * Default capacity of the value history that sensors keep for averaging.
	 */
	private static final int DEFAULT_HISTORY_ITEMS								= 10;
	private static final double DEFAULT_AVG_WEIGHT								= 0.8;
	/**
	 * Regex-escaped dot: readSuspendPattern replaces each ':' in a configured pattern with it, so
	 * "pwm:stirrer" becomes a regex that matches the literal key "pwm.stirrer".
	 */
	private static final String SEP = "\\.";

	/**
	 * Accessory keys to suspend by default, written as dot-separated key paths matched as regex
	 * alternatives, for example "pwm.stirrer" or "switches.valve-2".
	 */
	private static final Pattern DEFAULT_SUSPEND_PATTERN = Pattern.compile(
		"pwm\\.(stirrer|pump)|" +
		"gas-analyser\\.(intake-pwm|flow-reg|bubble-reg)|" +
		"switches\\.valve-[0-3]|" +
		"mc-airpump\\.airpump"
	);

	// Volatile fields must be modifed by device communication thread and read by experiment thread
	private T baseAcc;
	/**
	 * May be null; the constructor then skips suspend-timeout and history setup, and getDevice
	 * returns null.
	 */
	private U sys;
	/**
	 * Set by lost responses and device disconnects; the action thread reads and clears it. While
	 * set, doActionWrapper ends any suspension.
	 */
	private volatile boolean needReset;
	/**
	 * -1 means not suspended; otherwise the up-time in seconds at which suspend was called.
	 */
	private int suspendedTimeSec;
	private int suspendTimeOutSec;
	private Pattern suspendPattern;
	private ErrorStateChecker errorStateChecker;
	/**
	 * Copied from each doActionWrapper call, so sendActionCommand knows whether the current action
	 * should also stamp the recording time.
	 */
	private boolean recordingActionExpected;
	/**
	 * Integer.MIN_VALUE after initializeState marks "never measured"; handleAccessoryResponse and
	 * reportingActionExpected test for that value.
	 */
	private volatile int lastRecordingTimeSec;
	private int reportingPeriodSec;
	private volatile int lastReportingTimeSec;
	/**
	 * Only stored and returned here, in experiment tenths of a second.
	 */
	private int lastWriteTenths;
	private String sn;
	/**
	 * Keyed by calibration type and created lazily. A null entry records that the device answered
	 * with an error for that type.
	 */
	private Map<String, Calibrator> calibrators;
	private ProtoConfig runningConfig;
	/**
	 * Used while suspended. getSuspendProtoConfig maps null back to OFF.
	 */
	private ProtoConfig suspendConfig = ProtoConfig.OFF;
	/**
	 * Set by suspend and consumed by resume to drive the accessory back to the value it had when
	 * suspended.
	 */
	private ProtoConfig restoreConfig;
	/**
	 * Created lazily by context() and cleared on each initializeState.
	 */
	private PropertyMap context;
	/**
	 * Only sensors that have a subsystem get a history; it stays null for every other accessory,
	 * so the averaging methods fall back to the current value.
	 */
	private AccDataHistory dataHistory;

	// ----------------------------------------------------------------------------

	protected ServerAccessoryBase(T baseAcc, U sys) {
		// Every getter that just forwards reads from this shared model. This class adds only the
		// live behavior around it.
		this.baseAcc = baseAcc;
		this.sys = sys;
		// Starts unsuspended; isSuspended tests suspendedTimeSec >= 0.
		suspendedTimeSec = -1;
		if (sys != null) {
			// Read once here; later changes go through setSuspendTimeout, which also persists the
			// value.
			suspendTimeOutSec = readSuspendTimeout();
			if (isSensor()) {
				ConfigSession cfg = ConfigSession.getInstance();
				// History size and weight come from per-accessory config, not per-device config.
				// applyUConfig can change both later.
				int items = cfg.getAccessoryIntProperty(getKey(), "historyItems", DEFAULT_HISTORY_ITEMS);
				double weightCoef = cfg.getAccessoryDoubleProperty(getKey(), "averageWeight", DEFAULT_AVG_WEIGHT);
				dataHistory = new AccDataHistory(items, weightCoef);
			}
		}
	}

	public final T getBase() {
		return baseAcc;
	}

	@Override
	public final String getKey() {
		return baseAcc.getKey();
	}

	@Override
	public double getAvgValue() {
		// With no history, the live value is returned instead, which is NaN while the accessory
		// has an error.
		if (dataHistory != null) {
			return dataHistory.getAverage();
		}
		return getValue();
	}

	@Override
	public double getAvgValue(int n) {
		if (dataHistory != null) {
			return dataHistory.average(n);
		}
		return getValue();
	}

	@Override
	public double getWeightedAvgValue(int n, double weightCoef) {
		// The weighted variants also fall back to the live value when the history exists but holds
		// no samples yet.
		if (dataHistory != null && dataHistory.getCount() > 0) {
			return dataHistory.average(n, weightCoef);
		}
		return getValue();
	}

	@Override
	public double getWeightedAvgValue(double weightCoef) {
		if (dataHistory != null && dataHistory.getCount() > 0) {
			// Weights over every sample currently held in the history.
			return dataHistory.average(dataHistory.getCount(), weightCoef);
		}
		return getValue();
	}

	@Override
	public double getWeightedAvgValueOnInterval(int timeIntervalSec, double weightCoef) {
		// Needs a started experiment, because "now" is the experiment duration in seconds. Without
		// one, the plain current value is returned.
		if (dataHistory != null && dataHistory.getCount() > 0) {
			Group group = getGroup();
			LiveExperimentSubSystem expSys = group.getExperimentSys();
			if (expSys != null && expSys.isStarted()) {
				int timeNowSec = expSys.getDurationSec();
				return dataHistory.averageOnInterval(timeNowSec, timeIntervalSec, weightCoef);
			}
		}
		return getValue();
	}

	@Override
	public IDataHistory getDataHistory() {
		return dataHistory;
	}

	@Override
	public double getValue() {
		// Errors surface as NaN, so history, averages and records never see a stale model value
		// while the error is set.
		return hasError() ? Double.NaN : baseAcc.getValue();
	}

	@Override
	public final double getMax() {
		return baseAcc.getMax();
	}

	public final void setMax(double value) {
		baseAcc.setMax(value);
	}

	@Override
	public final double getMin() {
		return baseAcc.getMin();
	}

	@Override
	public final String getName() {
		return baseAcc.getName();
	}

	public final String plainName() {
		return baseAcc.plainName();
	}

	@Override
	public PropertyMap context() {
		if (context == null) {
			context = new PropertyMap();
		}
		return context;
	}

	@Override
	public final String getUnit() {
		return baseAcc.getUnit();
	}

	@Override
	public String getRawUnit() {
		return baseAcc.getRawUnit();
	}

	@Override
	public final boolean isAlive() {	// no need to be synchronized
		// An accessory in raw-measure mode counts as not alive, even when the device is connected
		// and there is no error.
		return !hasError() && !isRawMeasure() && getDevice().isAlive();
	}

	@Override
	public final String getError() {
		return baseAcc.getError();
	}

	@Override
	public final boolean hasError() {
		return baseAcc.hasError();
	}

	@Override
	public final boolean hasWarning() {
		return baseAcc.hasWarning();
	}

	@Override
	public final void incWarning() {
		baseAcc.incWarning();
	}

	@Override
	public final void decWarning() {
		baseAcc.decWarning();
	}

	@Override
	public boolean isRawMeasure() {
		return baseAcc.isRawMeasure();
	}

	@Override
	public boolean setRawMeasure(boolean measureRawP) {
		// The base model reports whether the mode actually changed. Only a real change clears the
		// history, so raw and calibrated samples are never averaged together.
		boolean ret = baseAcc.setRawMeasure(measureRawP);
		if (ret && dataHistory != null) {
			dataHistory.clear();
		}

		LiveExperimentSubSystem expSys = getGroup().getExperimentSys();
		if (expSys != null && expSys.isStarted()) {
			// Clients are told the requested mode even when it did not change. Persisting the
			// per-device setting and logging an event happen only on a real change.
			expSys.sendPacketToAll("raw-measure", getKey(), measureRawP);
			if (ret) {
				ConfigSession cfg = ConfigSession.getInstance();
				cfg.setDeviceAccessoryProperty(getDevice(), getKey(), "raw-measure", measureRawP);
				expSys.addEvent("Accessory " + getKey() + " raw measure set to " + measureRawP);
			}
		}

		return ret;
	}

	protected final void sendIgnoredCommand(Object cmdId, Object... args) {
		if (cmdId == null) {
			return;
		}

		// The "ignored" flag travels with the command; handleAccessoryInt reads it from the
		// answer's peer command and then skips the history and record for that answer.
		PropertyMap contextP = new PropertyMap();
		contextP.put("ignored", true);
		getDevice().sendExtCommand(null, cmdId, false, contextP, args);
	}

	protected final void sendActionCommand(Object cmdId, Object... args) {
		if (cmdId == null) {
			return;
		}

		// Stamps the action time before sending. handleAccessoryResponse later uses the larger of
		// the two stamps as the time of the answer.
		setReportingTimeCur();
		if (recordingActionExpected) {
			setRecordingTimeCur();
		}
		getDevice().sendExtCommand(null, cmdId, recordingActionExpected, null, args);
	}

	/**
	 * Same as sendActionCommand, but lets the caller attach a command context, for example the
	 * "ignored" flag that handleAccessoryInt checks.
	 */
	protected final void sendActionCommandCtx(Object cmdId, PropertyMap cmdContext, Object... args) {
		if (cmdId == null) {
			return;
		}

		setReportingTimeCur();
		if (recordingActionExpected) {
			setRecordingTimeCur();
		}
		getDevice().sendExtCommand(null, cmdId, recordingActionExpected, cmdContext, args);
	}

	/**
	 * Works out the experiment time the answer belongs to, then delegates. The current value is
	 * passed as oldVal because the answer has not been applied yet.
	 */
	public final void handleAccessoryResponse(DeviceIncomingMessage answer) {
		Group group = getGroup();
		if (group == null) {
			return;
		}

		int actionTimeTenths = 0;
		LiveExperimentSubSystem expSys = group.getExperimentSys();
		if (expSys != null) {
			DeviceOutgoingMessage cmd = (DeviceOutgoingMessage)answer.getPeer();	// concurrency: !!!
			boolean isCliCmd = cmd != null && cmd.getClientConnId() != null;

			// Commands sent by a client are timed at the current experiment duration, because no
			// action stamp was set for them.
			if (isCliCmd) {
				actionTimeTenths = expSys.getDurationSec() * 10;
			} else {
				int actionTimeSec = Math.max(lastRecordingTimeSec, lastReportingTimeSec);
				// Both stamps are still the Integer.MIN_VALUE reset from initializeState, so the
				// current duration is used. Example: a duration of 42 s gives 420 tenths.
				if (actionTimeSec == Integer.MIN_VALUE) {
					actionTimeSec = expSys.getDurationSec();
				}
				actionTimeTenths = actionTimeSec * 10;
			}
		}
		handleAccessoryInt(answer, answer.isSaveResult(), actionTimeTenths, getValue());
	}

	/**
	 * Records a value set locally rather than by a device answer. It is always timed at the
	 * current experiment duration, or 0 when there is no experiment.
	 */
	public final void handleAccessoryChange(boolean saveToDb, double oldVal) {
		Group group = getGroup();
		if (group == null) {
			return;
		}

		int actionTimeTenths = 0;
		LiveExperimentSubSystem expSys = group.getExperimentSys();
		if (expSys != null) {
			actionTimeTenths = expSys.getDurationSec() * 10;
		}
		handleAccessoryInt(null, saveToDb, actionTimeTenths, oldVal);
	}

	/**
	 * Shared path for device answers (answer non-null) and local changes (answer null). It updates
	 * the error state, lets the subclass handle the value, then appends to the history and the
	 * experiment record unless the command was marked ignored.
	 */
	private void handleAccessoryInt(DeviceIncomingMessage answer, boolean saveToDb, int actionTimeTenths, double oldVal) {
		Group group = getGroup();
		if (group == null) {
			return;
		}

		DeviceOutgoingMessage cmd = null;
		if (answer != null) {
			cmd = (DeviceOutgoingMessage)answer.getPeer();	// concurrency !!!
		}
		boolean isCliCmd = cmd != null && cmd.getClientConnId() != null;

		// Any non-client answer ends the suspensions this extended accessory caused with the false
		// flag. doActionWrapper handles the true flag before acting.
		if (!isCliCmd && answer != null && this instanceof IExtendedAccessory) {
			group.resumeAllSuspendables((IExtendedAccessory)this, false, false);
		}

		boolean isError = answer != null && answer.isError();
		Object extraVal = null;
		boolean errorChanged = false;
		if (answer != null) {
			// A lost response asks for a reset, and an answered one clears the request.
			needReset(answer.isLostResponse());
			if (isError) {
				extraVal = answer.getError();
				errorChanged = setError(answer);
				handleValueError(answer, actionTimeTenths);
			} else {
				// The subclass applies the answer. A false return means the value itself was bad,
				// and that counts as an error change without clearing the error.
				boolean noErr = handleValueChanged(answer, actionTimeTenths);
				if (noErr) {
					errorChanged = setError((String)null);
				} else {
					errorChanged = true;
				}
			}
		} else {
			handleValueUpdate(actionTimeTenths);
			// For local updates, an accessory now in error whose old value was still a number
			// counts as an error change, so the transition gets saved.
			if (!errorChanged && hasError() && !Double.isNaN(oldVal)) {
				errorChanged = true;
			}
		}

		boolean isIgnored = cmd != null && cmd.context().getBool("ignored", false);
		if (!isIgnored) {
			double numVal = Double.NaN;
			// For device errors, extraVal already holds the error text and numVal stays NaN.
			// Otherwise both are taken after the subclass has applied the answer.
			if (!isError) {
				isError = hasError();
				extraVal = createExtraValue();
				numVal = getValue();
			}
			if (dataHistory != null) {
				dataHistory.put(numVal, actionTimeTenths);
			}
			LiveExperimentSubSystem expSys = group.getExperimentSys();
			if (expSys != null) {
				// Saves only when the caller asked to. Client commands are saved only for
				// regulators. A repeated error with no state change is not saved again, but it is
				// still recorded and added to the history.
				boolean saveDb = saveToDb && (!isCliCmd || isRegulator()) && (!isError || errorChanged);
				expSys.addAccessoryRecord(actionTimeTenths, this, isError, numVal, oldVal, extraVal, saveDb);
			}
		}
	}

	/**
	 * Pushes the current value, or the error text with NaN, to clients at the current experiment
	 * time. No history entry is added.
	 */
	public void updateAccessoryValue() {
		Group group = getGroup();
		if (group == null) {
			return;
		}

		LiveExperimentSubSystem expSys = group.getExperimentSys();
		if (expSys != null) {
			int actionTimeTenths = expSys.getDurationSec() * 10;

			double numVal = Double.NaN;
			Object extraVal;
			String error = getError();
			if (error == null) {
				numVal = getValue();
				extraVal = createExtraValue();
			} else {
				extraVal = error;
			}

			expSys.sendAddNewToClients(this, error != null, false, actionTimeTenths, numVal, extraVal);
		}
	}

	public void sendPacketToAll(String operation, Object... args) {
		sys.sendPacketToAll(operation, args);
	}

	/**
	 * The error checker sees the raw answer before the error string is applied.
	 */
	private boolean setError(DeviceIncomingMessage answer) {
		if (errorStateChecker != null) {
			errorStateChecker.setAnswer(answer);
		}

		String cmdErr = answer.getError();
		return setError(cmdErr);
	}

	public final boolean setError(String err) {
		// The checker is told only when the error state actually changes. The -1 is passed through
		// unchanged to checkAccessory.
		boolean change = baseAcc.setError(err);
		if (change && errorStateChecker != null) {
			errorStateChecker.checkAccessory(-1, this, err != null);
		}
		return change;
	}

	public void setValue(double value) {
		baseAcc.setValue(value);
	}

	@Override
	public final boolean setControlledBy(String controllerKey, boolean set) {
		return setControlledBy(controllerKey, set, false);
	}

	// Returns true if action caused change in the controller list
	@Override
	public final boolean setControlledBy(String controllerKey, boolean set, boolean notify) {
		// Clients hear about a controller change only when it changed, notify is set and the
		// experiment is started.
		boolean changed = baseAcc.setControlledBy(controllerKey, set);
		if (changed && notify) {
			LiveExperimentSubSystem expSys = sys.getGroup().getExperimentSys();
			if (expSys != null && expSys.isStarted()) {
				expSys.sendControlledBy(getKey(), controllerKey, set);
			}
		}
		return changed;
	}

	/**
	 * This accessory's key is the controller being removed. Without force, nothing happens when
	 * acc has no controller at all.
	 */
	protected final boolean releaseAccessory(ServerAccessoryBase<?, ?> acc, boolean force, boolean notify) {
		if (acc != null) {
			String ctrl = acc.getControlledBy();
			if (force || ctrl != null) {
				return acc.setControlledBy(getKey(), false, notify);
			}
		}
		return false;
	}

	/**
	 * Takes control of acc under this accessory's key. Without force, it succeeds only when acc
	 * has no controller yet.
	 */
	protected final boolean controllAccessory(ServerAccessoryBase<?, ?> acc, boolean force, boolean notify) {
		if (acc != null) {
			String ctrl = acc.getControlledBy();
			if (force || ctrl == null) {
				return acc.setControlledBy(getKey(), true, notify);
			}
		}
		return false;
	}

	@Override
	public final String getControlledBy() {
		return baseAcc.getControlledBy();
	}

	public final boolean isControlledBy(String ctrl) {
		return baseAcc.isControlledBy(ctrl);
	}

	public final Collection<String> getControllers() {
		return baseAcc.getControllers();
	}

	@Override
	public final Color getGraphColor() {
		return baseAcc.getGraphColor();
	}

	@Override
	public final int getGraphStyle() {
		return baseAcc.getGraphStyle();
	}

	@Override
	public final int getSortOrder() {
		return baseAcc.getSortOrder();
	}

	@Override
	public final String getFmtString() {
		return baseAcc.getFmtString();
	}

	@Override
	public final String getUserUnit() {
		return baseAcc.getUserUnit();
	}

	@Override
	public final Device<?, ?> getDevice() {
		return sys == null ? null : sys.getDevice();
	}

	@Override
	public final U getSubSystem() {
		return sys;
	}

	@Override
	public final Group getGroup() {
		// Unlike getDevice, this does not check for a null subsystem.
		return sys.getGroup();
	}

	@Override
	public void setErrorStateChecker(ErrorStateChecker checker) {
		errorStateChecker = checker;
	}

	@Override
	public void deviceConnected() {
	}

	@Override
	public void deviceDisconnected() {
		// Both resume flags are released on disconnect, so accessories this one suspended do not
		// stay suspended.
		Group group = getGroup();
		if (this instanceof IExtendedAccessory) {
			IExtendedAccessory extAcc = (IExtendedAccessory)this;
			group.resumeAllSuspendables(extAcc, true, true);
			group.resumeAllSuspendables(extAcc, false, true);
		}
		needReset(true);

		LiveExperimentSubSystem expSys = group.getExperimentSys();
		if (expSys != null && expSys.isStarted()) {
			// The extra tenth places the line break just after any record written in the same
			// second. For example, 120 s gives 1201 tenths.
			int timeTenths = (expSys.getDurationSec() * 10) + 1;
			expSys.breakAccessoryLine(timeTenths, this);
		}
	}

	/**
	 * Decides whether doActionWrapper reports the current value when no action changed anything.
	 * Only regulators do so in this base.
	 */
	public boolean canDisclose() {
		return isRegulator();
	}

	// ----------------------------------------------------------------------------
	// Action and state

	@Override
	public final int compareTo(IAccessory acc) {
		return baseAcc.compareTo(acc);
	}

	public abstract Boolean doAction(int upTimeSec);

	/**
	 * Default action: recording expected, no forced reporting, and controlled accessories
	 * included.
	 */
	public final synchronized boolean doActionWrapper(int upTimeSec) {
		return doActionWrapper(upTimeSec, true, false, true);
	}

	/**
	 * Synchronized on this accessory, like suspend, resume and the proto-config accessors, so a
	 * suspend cannot interleave with an action.
	 */
	public final synchronized boolean doActionWrapper(int upTimeSec, boolean recordingExpectedP, boolean reportingExpectedP, boolean includeControlled) {
		if (this instanceof IExtendedAccessory) {
			getGroup().resumeAllSuspendables((IExtendedAccessory)this, true, false);
		}
		// A pending reset ends any suspension, because the device state is no longer known.
		if (needReset()) {
			suspendedTimeSec = -1;
		}

		recordingActionExpected = recordingExpectedP;
		// Skips accessories held by a controller unless the caller includes them. A regulator with
		// an empty protocol config never runs doAction.
		boolean perform = includeControlled || getControlledBy() == null;
		boolean emptyProto = isRegulator() && ProtoConfig.isEmpty(getProtoConfig());
		boolean changed;

		// Sensors act on every call. Other accessories act only when a recording action is
		// expected.
		if (perform && !emptyProto && (isSensor() || recordingExpectedP)) {
			Boolean ch = doAction(upTimeSec);
			// A null result from doAction counts as a change.
			changed = ch == null || ch;
		} else {
			changed = false;
		}

		if (!changed && canDisclose()) {
			boolean saveDb = false;
			// An idle empty-protocol regulator saves its value to the database once after a reset
			// and consumes the reset flag. Later idle reports are not saved.
			if (emptyProto) {
				if (needReset()) {
					needReset(false);
					saveDb = true;
				}
			}

			if (perform) {
				setRecordingTimeCur();
			}
			if (reportingExpectedP) {
				setReportingTimeCur();
				handleAccessoryChange(saveDb, getValue());
			}
		}
		return changed;
	}

	public void handleValueUpdate(int timeTenths) {
	}
	public abstract boolean handleValueChanged(DeviceIncomingMessage answer, int actionTimeTenths);
	public void handleValueError(DeviceIncomingMessage answer, int timeTenths) {
	}

	private int readRecordingPeriod(int defaultPeriodSec) {
		return readAccessoryIntProperty("actionPeriod", defaultPeriodSec);
	}

	/**
	 * A period of 0 means "use config". Example: a suspendable accessory asking for 60 s with a 4
	 * s suspend timeout is clamped to 4 s. A negative period such as -1 is stored unchanged and
	 * later disables recording.
	 */
	public final void setRecordingPeriod(int periodSec, String controlledBy) {
		if (controlledBy != null) {
			setControlledBy(controlledBy, true);
		}

		if (periodSec == 0) {
			// The value comes from "actionPeriod" in device, accessory or global config, with the
			// model's initial period as fallback.
			periodSec = readRecordingPeriod(getBase().getInitialRecordingActionPeriodSec());
		}

		if (this instanceof ISuspendableAccessory && periodSec > suspendTimeOutSec) {
			logger.warning("Action period would be longer than suspend timeout: " + getKey() + " period:" + periodSec + " supend:" + suspendTimeOutSec);
			periodSec = suspendTimeOutSec;
		}

		// Stored as an "acc-config" phase, which recordingActionExpected reads back as the period.
		setRunningProtoConfig(ProtoConfig.build(true, "acc-config", Integer.valueOf(periodSec), -1));
	}

	public final void setRecordingPeriod(int periodSec) {
		setRecordingPeriod(periodSec, null);
	}

	private int readReportingPeriod(int defaultPeriodSec) {
		return readAccessoryIntProperty("nonRecordingActionPeriod", defaultPeriodSec);
	}

	@Override
	public void setReportingPeriod(int periodSec) {
		// 0 re-reads "nonRecordingActionPeriod" from config. Any other value, including -1, is
		// stored as given, and any value <= 0 disables reporting.
		if (periodSec == 0) {
			reportingPeriodSec = readReportingPeriod(getInitialReportingPeriod());
		} else {
			reportingPeriodSec = periodSec;
		}
	}

	@Override
	public int getReportingPeriod() {
		return reportingPeriodSec;
	}

	public int getInitialReportingPeriod() {
		// Simple sensors are checked first, so a simple sensor that is also a regulator gets the
		// sensor default.
		if (isSimpleSensor()) {
			return DEFAULT_SIMPLE_REPORTING_ACTION_PERIOD_SEC;
		}

		if (isRegulator()) {
			return DEFAULT_REGULATOR_UPDATE_PERIOD_SEC;
		}

		return DEFAULT_EXTENDED_REPORTING_ACTION_PERIOD_SEC;
	}

	// Returns true if accessory was measured (recording or reporting) within the given interval
	@Override
	public final boolean wasMeasured(int expTimeSec, int minIntervalSec) {
		// Computed as a long so the Integer.MIN_VALUE reset cannot overflow. Example: time 100,
		// stamps 90 and 95, interval 5 gives 5 <= 5, which is true. After a reset the difference
		// is huge and the result is false.
		return (long)expTimeSec - Math.max(lastRecordingTimeSec, lastReportingTimeSec) <= minIntervalSec;
	}

	public boolean reportingActionExpected(int expTimeSec) {
		if (reportingPeriodSec <= 0) {
			return false;
		}

		// Fires at time 0, before the first report, and whenever the time since the last report is
		// a multiple of the period. Example: period 10 and last report at 20 give true at 40 and
		// false at 35.
		return expTimeSec == 0 || lastReportingTimeSec < 0 || (expTimeSec - lastReportingTimeSec) % reportingPeriodSec == 0;
	}

	// This routine should NOT call getGroup() or oher objects which call this routine in their constructor or change their state!!!
	public final boolean recordingActionExpected(boolean now, int expTimeSec, int protoPeriodSec, int masterPeriodSec, ProtoConfig protoConf) {
		int periodSec = 0;

		// Non-sensors outside a config phase keep period 0, and so use the standard protocol
		// period.
		if (isSensor() || protoConf.isConfigPhase()) {
			if (ProtoConfig.isEmpty(protoConf)) {
				periodSec = masterPeriodSec;
			} else {
				// Phase keys not listed leave the period at 0, so the standard period applies.
				switch (protoConf.getPhaseTypeKey()) {
				case "off":
					periodSec = -1;
					break;
				case "script-acc-period":
				case "acc-config":
					Object val = protoConf.getValue();
					if (val instanceof Number) {
						periodSec = ((Number)val).intValue();
					} else {
						periodSec = -1;
					}
					break;
				}
			}
		}

		if (periodSec < 0 || periodSec == Integer.MAX_VALUE) {
			return false;
		}
		if (periodSec == 0) {
			periodSec = protoPeriodSec;	// standard period
		}

		int inStageSec = protoConf.getInStageTimeSec();
		// Without a stage time, the whole experiment time is used as the stage time.
		if (inStageSec < 0) {
			inStageSec = expTimeSec;
		}

		return computeCanMeasure(now, expTimeSec, inStageSec, periodSec);
	}

	// This routine should NOT call getGroup() or oher objects which call this routine in their constructor or change their state!!!
	public boolean computeCanMeasure(boolean now, int expTimeSec, int inStageSec, int effectivePeriodSec) {
		// Example: a period of 10 at 30 s into the stage gives true, and at 35 s gives false.
		return inStageSec % effectivePeriodSec == 0;
	}

	@Override
	public final boolean isSensor() {
		return baseAcc.isSensor();
	}

	@Override
	public final boolean isSimpleSensor() {
		return baseAcc.isSimpleSensor();
	}

	@Override
	public final boolean isRegulator() {
		return baseAcc.isRegulator();
	}

	@Override
	public final EAccessoryType getType() {
		return baseAcc.getType();
	}

	/**
	 * In the base version the extra value is the error text, or null when there is no error.
	 */
	public Object createExtraValue() {
		if (hasError()) {
			return getError();
		}

		return null;
	}

	public String getInfo() {
		String err = getError();
		if (err != null) {
			return "E:" + getError();
		}
		return null;
	}

	// ----------------------------------------------------------------------------
	// Experiment

	// Initialize accessory when experiment phase begins
	public void initializeState(LiveExperimentSubSystem expSys) {
		// Simple sensors record at the experiment's master period and report at their configured
		// period. Other sensors get -1 for both, which disables periodic recording and reporting.
		if (isSensor()) {
			int masterPeriod = expSys.getMasterActionPeriodSec();
			if (isSimpleSensor()) {
				setRecordingPeriod(masterPeriod);
				setReportingPeriod(0);
			} else {
				setRecordingPeriod(-1);
				setReportingPeriod(-1);
			}

			ConfigSession cfg = ConfigSession.getInstance();
			// Restores the raw-measure mode saved per device by setRawMeasure. It is set on the
			// model directly, so no history clear or client broadcast happens here.
			boolean rawMeasure = cfg.getDeviceAccessoryBoolProperty(getDevice(), getKey(), "raw-measure", false);
			baseAcc.setRawMeasure(rawMeasure);
		} else if (isRegulator()) {
			setReportingPeriod(0);
		}
		// Drops any "_device_override" controller left from an earlier phase.
		setControlledBy("_device_override", false);
		getBase().setWarning(0);

		if (isSuspended()) {
			suspendedTimeSec = -1;
			logger.warning("Resetting suspended accessory " + getKey());
		}
		restoreConfig = null;

		// Forces a reset and clears the last times to Integer.MIN_VALUE, so the first report is
		// due at once and response timing falls back to the experiment duration.
		needReset(true);
		setLastTimes(Integer.MIN_VALUE);
		if (context != null) {
			context.clear();
		}
		if (dataHistory != null) {
			dataHistory.clear();
		}
	}

	// Called after experiment phase ends
	public void finishState(LiveExperimentSubSystem expSys) {
	}

	// ----------------------------------------------------------------------------
	// State

	@Override
	public boolean isValueExceeded() {
		// Raw readings are never compared to the limits, which apply to calibrated values.
		if (isRawMeasure()) {
			return false;
		}

		// A NaN limit is treated as no limit, and a NaN value never exceeds. Example: max 40 with
		// value 41 gives true.
		double val = getValue(), max = getMax(), min = getMin();
		return !Double.isNaN(val) && (!Double.isNaN(max) && val > max ||
									  !Double.isNaN(min) && val < min);
	}

	@Override
	public boolean needReset() {
		return needReset;
	}

	@Override
	public void needReset(boolean val) {
		needReset = val;
	}

	@Override
	public synchronized boolean isSuspended() {
		return suspendedTimeSec >= 0;
	}

	public synchronized int getSuspendedTimeSec() {
		return suspendedTimeSec;
	}

	public boolean isResumeBefore() {
		return false;
	}

	/**
	 * Saves what resume needs, then applies the suspend config right away when it is not empty. A
	 * repeated suspend is logged but still overwrites the suspend time.
	 */
	public synchronized void suspend(int upTimeSec, boolean recording) {
		if (isSuspended()) {
			logger.warning("Suspending already suspended accessory " + getKey());
		}

		double val = getValue();
		suspendedTimeSec = upTimeSec;
		ProtoConfig suspConfig = getSuspendProtoConfig();
		ProtoConfig runConfig = getRunningProtoConfig();
		// EMPTY means resume does not restore anything. When the running config is empty, the
		// current value is kept instead, so resume can drive the accessory back to it.
		restoreConfig = ProtoConfig.EMPTY;

		if (ProtoConfig.isEmpty(runConfig)) {
			restoreConfig = new ProtoConfig(Double.valueOf(val));
		}
		if (!ProtoConfig.isEmpty(suspConfig)) {
			doActionWrapper(upTimeSec, recording, true, true);
		}
	}

	/**
	 * Clears the suspension and runs one action with reporting. When the running config is empty,
	 * the saved value is installed just for that action and EMPTY is put back afterwards.
	 */
	public synchronized void resume(int upTimeSec, boolean recording) {
		if (!isSuspended()) {
			logger.warning("Resuming not suspended accessory " + getKey());
		}

		suspendedTimeSec = -1;
		ProtoConfig runConfig = getRunningProtoConfig();
		boolean isEmpty = ProtoConfig.isEmpty(runConfig);

		if (isEmpty && restoreConfig != null) {
			setRunningProtoConfig(restoreConfig);
		}
		doActionWrapper(upTimeSec, recording, true, true);

		restoreConfig = null;
		if (isEmpty) {
			setRunningProtoConfig(ProtoConfig.EMPTY);
		}
	}

	@Override
	public int getSuspendTimeout() {
		return suspendTimeOutSec;
	}

	@Override
	public void setSuspendTimeout(int suspendTimeout) {
		// Persisted per device, so readSuspendTimeout finds this value first the next time an
		// instance is built.
		suspendTimeOutSec = suspendTimeout;
		ConfigSession cfg = ConfigSession.getInstance();
		cfg.setDeviceAccessoryProperty(getDevice(), getKey(), "suspendTimeout", suspendTimeOutSec);
	}

	public Pattern getSuspendPattern() {
		return suspendPattern;
	}

	public void setSuspendPattern(Pattern pattern) {
		suspendPattern = pattern;
	}

	public final int getLastRecordingTime() {
		return lastRecordingTimeSec;
	}

	/**
	 * These stamps use experiment duration seconds and are left unchanged when no experiment is
	 * attached.
	 */
	private void setRecordingTimeCur() {
		Group group = getGroup();
		LiveExperimentSubSystem expSys = group.getExperimentSys();
		if (expSys != null) {
			lastRecordingTimeSec = expSys.getDurationSec();
		}
	}

	private void setReportingTimeCur() {
		Group group = getGroup();
		LiveExperimentSubSystem expSys = group.getExperimentSys();
		if (expSys != null) {
			lastReportingTimeSec = expSys.getDurationSec();
		}
	}

	/**
	 * Copies the timing state so another instance continues the same recording and reporting
	 * schedule.
	 */
	public void copyLastTimes(ServerAccessoryBase<?, ?> src) {
		lastRecordingTimeSec = src.lastRecordingTimeSec;
		lastReportingTimeSec = src.lastReportingTimeSec;
	}

	public void setLastTimes(int timeResetSec) {
		lastRecordingTimeSec = timeResetSec;
		lastReportingTimeSec = timeResetSec;
	}

	/**
	 * Lookup order is device-specific accessory setting, then accessory-wide setting, then global
	 * "accessory.<name>", then the default. The same order is used for the double, boolean and
	 * string variants below.
	 */
	public final int readAccessoryIntProperty(String propName, int defaultValue) {
		ConfigSession cfg = ConfigSession.getInstance();
		if (cfg.hasDeviceAccessoryProperty(getDevice(), getKey(), propName)) {
			return cfg.getDeviceAccessoryIntProperty(getDevice(), getKey(), propName, defaultValue);
		}
		if (cfg.hasAccessoryProperty(getKey(), propName)) {
			return cfg.getAccessoryIntProperty(getKey(), propName, defaultValue);
		}
		return cfg.getIntProperty("accessory." + propName, defaultValue);
	}

	public final double readAccessoryDoubleProperty(String propName, double defaultValue) {
		ConfigSession cfg = ConfigSession.getInstance();
		if (cfg.hasDeviceAccessoryProperty(getDevice(), getKey(), propName)) {
			return cfg.getDeviceAccessoryDoubleProperty(getDevice(), getKey(), propName, defaultValue);
		}
		if (cfg.hasAccessoryProperty(getKey(), propName)) {
			return cfg.getAccessoryDoubleProperty(getKey(), propName, defaultValue);
		}
		return cfg.getDoubleProperty("accessory." + propName, defaultValue);
	}

	public final boolean readAccessoryBoolProperty(String propName, boolean defaultValue) {
		ConfigSession cfg = ConfigSession.getInstance();
		if (cfg.hasDeviceAccessoryProperty(getDevice(), getKey(), propName)) {
			return cfg.getDeviceAccessoryBoolProperty(getDevice(), getKey(), propName, defaultValue);
		}
		if (cfg.hasAccessoryProperty(getKey(), propName)) {
			return cfg.getAccessoryBoolProperty(getKey(), propName, defaultValue);
		}
		return cfg.getBoolProperty("accessory." + propName, defaultValue);
	}

	public final String readAccessoryProperty(String propName, String defaultValue) {
		ConfigSession cfg = ConfigSession.getInstance();
		if (cfg.hasDeviceAccessoryProperty(getDevice(), getKey(), propName)) {
			return cfg.getDeviceAccessoryProperty(getDevice(), getKey(), propName, defaultValue);
		}
		if (cfg.hasAccessoryProperty(getKey(), propName)) {
			return cfg.getAccessoryProperty(getKey(), propName, defaultValue);
		}
		return cfg.getProperty("accessory." + propName, defaultValue);
	}

	private int readSuspendTimeout() {
		return readAccessoryIntProperty("suspendTimeout", DEFAULT_SUSPEND_TIMEOUT_SEC);
	}

	protected Pattern getDefaultSuspendPattern() {
		return DEFAULT_SUSPEND_PATTERN;
	}

	/**
	 * A configured pattern replaces the default. If it fails to compile, the default is used; if
	 * there is no default, the pattern stays null.
	 */
	protected final void readSuspendPattern() {
		Pattern defaultPattern = getDefaultSuspendPattern();
		String pattStr = readAccessoryProperty("suspendPattern", null);
		suspendPattern = null;

		if (pattStr != null) {
			pattStr = pattStr.replace(":", SEP);
			try {
				suspendPattern = Pattern.compile(pattStr);
			} catch (PatternSyntaxException e) {
				logger.warning("Invalid pattern syntax in value of " + ConfigSession.getAccKey(getKey(), "suspendPattern") + ": " + pattStr);
				if (defaultPattern != null) {
					suspendPattern = defaultPattern;
				}
			}
		} else {
			suspendPattern = defaultPattern;
		}
	}

	// ----------------------------------------------------------------------------
	// Calibration

	public final int getCalibrationId(String calibType) {
		return baseAcc.getCalibrationId(calibType);
	}

	public void putCalibrationId(String calibType, int calibId) {
		baseAcc.putCalibrationId(calibType, calibId);
	}

	/**
	 * Same array object or both null gives true. Otherwise elements are compared as floats through
	 * Value.valuesEqual, with 6 passed as its precision argument.
	 */
	private static boolean calibArraysEquals(double[] a1, double[] a2) {
        if (a1 == a2) {
            return true;
		}

        if (a1 == null || a2 == null) {
            return false;
		}

        int length = a1.length;
        if (a2.length != length) {
            return false;
		}

        for (int i = 0; i < length; i++) {
            if (!Value.valuesEqual((float)a1[i], (float)a2[i], 6)) {
                return false;
			}
		}
        return true;
	}

	/**
	 * A negative id means no calibration is linked yet. It then searches the database and falls
	 * back to a record built from the device's calibrator. A stored record whose constants differ
	 * from the device's is replaced by a new record built from the device.
	 */
	public final ServerAccessoryCalibration readCalibration(String calibType) {
		int id = getCalibrationId(calibType);
		ServerAccessoryCalibration calib = null;
		if (id < 0) {
			Calibrator calibrator = getCurrentCalib(calibType);
			calib = searchCalibration(calibType);
			if (calib == null) {
				calib = createCurrentCalibration(calibType, calibrator);
			} else {
				putCalibrationId(calib.getType(), calib.getId());
				if (calibrator != null) {
					double[] c1 = calib.funcConsts();
					double[] c2 = calibrator.funcConsts();

					if (!calibArraysEquals(c1, c2)) {
						calib = createCurrentCalibration(calibType, calibrator);
						putCalibrationId(calib.getType(), calib.getId());
					}
				}
			}
		} else {
			calib = readCalibration(id);
		}
		return calib;
	}

	/**
	 * Returns null when the device gave no calibrator for this type. The record is created in
	 * memory only and attributed to the person Server.getPerson resolves for a null connection.
	 */
	private ServerAccessoryCalibration createCurrentCalibration(String calibType, Calibrator calibrator) {
		if (calibrator == null) {
			return null;
		}

		ServerAccessoryCalibration calib = new ServerAccessoryCalibration(this, calibType, null, calibrator);

		calib.setCreatedMs(System.currentTimeMillis());
		PersonBase person = Server.getPerson(null);
		calib.setUserId(person.getId());
		calib.setUserName(person.getFullName());
		calib.setNotes("Obtained from HW device.");
		return calib;
	}

	/**
	 * Matches on accessory key, calibration type and device id, and also on serial number when one
	 * is known. Only the first row returned is loaded. Maintenance mode and any load error give
	 * null.
	 */
	private ServerAccessoryCalibration searchCalibration(String calibType) {
		DatabaseSupport db = Server.getInstance().getDb();
		if (db.inMaintenance()) {
			return null;
		}

		SqlBuilder bld = db.createSqlBuilder();
		bld.eq("acc_key", bld.quote(getKey())).and()
			.eq("calib_key", bld.quote(calibType)).and()
			.eq("dev_id", getDevice().getId());
		if (getSn() != null) {
			bld.and().eq("acc_sn", bld.quote(getSn()));
		}
		String sql = bld.toString();

		ServerAccessoryCalibration calib = new ServerAccessoryCalibration(this);
		try (Connection conn = db.createConnection(); ResultSet set = db.loadCalibrations(conn, sql, 1)) {
			if (set.next()) {
				calib.loadFromDb(conn, set);
				return calib;
			} else {
				logger.info("No calibration found: " + sql);
				return null;
			}
		} catch (SQLException e) {
			db.handleSQLException(e);
			logger.severe("Database error loading calibration: " + e);
			return null;
		} catch (Exception e) {
			logger.severe("Error loading calibration: " + e);
			return null;
		}
	}

	/**
	 * A load failure yields null instead of a partly filled calibration.
	 */
	private ServerAccessoryCalibration readCalibration(int calId) {
		ServerAccessoryCalibration calib = new ServerAccessoryCalibration(this);
		try {
			calib.loadFromDb(calId);
		} catch (SQLException e) {
			logger.severe("Error loading calibration " + calId);
			return null;
		}
		return calib;
	}

	@Override
	public boolean isSwCalibrated(String calibType) {
		// Software calibration means a calibration id is linked for this type.
		return getCalibrationId(calibType) >= 0;
	}

	@Override
	public boolean isHwCalibrated(String type) {
		return true;
	}

	/**
	 * Without a connection, the "user-id" stored in the calibration's context picks the person.
	 * Otherwise, or if that lookup fails, the person comes from the connection.
	 */
	private boolean saveCalibration(Object connId, ServerAccessoryCalibration calib) {
		// Find person
		PersonBase person = null;
		if (connId == null) {
			int userId = calib.context().getInt("user-id", -1);
			if (userId >= 0) {
				person = Server.getPersonById(userId);
			}
		}
		if (person == null) {
			person = Server.getPerson(connId);
		}
		if (person != null) {
			calib.setUserId(person.getId());
		}

		// Save to DB
		calib.setAccessory(this);
        try {
			calib.saveToDb();
		} catch (SQLException e) {
			// On a database failure the client gets "DB error" and a warning event is added, and
			// the linked calibration id is not updated.
			logger.severe("Error saving calibration: " + e);

			getSubSystem().sendPacket(connId, "#calib-set", calib.getAccessoryKey(), calib.getType(), "DB error");
			getSubSystem().addExperimentEvent(connId, WatchDogEventType.WARNING, "Calibration of accessory " + calib.plainName() + " FAILED");
			return false;
		}

		putCalibrationId(calib.getType(), calib.getId());
		return true;
	}

	@Override
	public ServerAccessoryCalibration createCalibration(String calibType) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Calibration not suported");
	}

	@Override
	public void applyCalibration(IAccessoryCalibration<?> calib) {
		applyCalibration(null, (ServerAccessoryCalibration)calib);
	}

	/**
	 * Constants are computed before saving, so the stored record matches the command. The device
	 * command is sent whatever the save result was.
	 */
	public void applyCalibration(Object connId, ServerAccessoryCalibration calib) {
		calib.computeConstants();
		saveCalibration(connId, calib);

		logger.info("Calibration of: " + calib.plainName() + " by " + Server.getPersonName(connId));
		sendSetCalibConstsCommand(connId, calib);
	}

	protected void sendSetCalibConstsCommand(Object connId, ServerAccessoryCalibration calib) {
		// Accessories that support calibration must override this; applyCalibration calls it for
		// every calibration it applies.
		throw new UnsupportedOperationException();
	}

	protected final void sendSetCalibConstsCommand(Object connId, int cmdId, Object[] args) {
		// Null arguments mean there is nothing to send.
		if (args == null) {
			return;
		}

		getSubSystem().sendClientCommand(connId, cmdId, args);
	}

	public void sendCalibAction(Object connId, ParBase o) {
	}


	// ----------------------------------------------------------------------------
	// Serialization

	@Override
	public ParBase serialize() {
		T base = getBase();
		if (base instanceof PacketSerializable) {
			return ((PacketSerializable)base).serialize();
		}
		return null;
	}

	@Override
	public void deserialize(ParBase o) throws IOException {
		T base = getBase();
		// A null packet or a model that is not serializable leaves the model unchanged.
		if (o != null && base instanceof PacketSerializable) {
			((PacketSerializable)base).deserialize(o);
		}
	}


	// ----------------------------------------------------------------------------
	// Experiment protocols

	public List<ProtocolStage> defaultStages(boolean makeEmpty) {
		return baseAcc.defaultStages(makeEmpty, true);
	}

	@Override
	public AbstractPhase<?>[] supportedPhaseTypes() {
		return baseAcc.supportedPhaseTypes();
	}

	@Override
	public final synchronized ProtoConfig getRunningProtoConfig() {
		// Callers never see null; an unset running config reads as EMPTY.
		return runningConfig == null ? ProtoConfig.EMPTY : runningConfig;
	}

	public void setRunningProtoConfig(ProtoConfig config, String controlledBy) {
		if (controlledBy != null) {
			setControlledBy(controlledBy, true);
		}

		// The controller update runs outside the lock, and only the field assignment is
		// synchronized.
		synchronized(this) {
			runningConfig = config;
		}
	}

	@Override
	public final void setRunningProtoConfig(ProtoConfig config) {
		setRunningProtoConfig(config, null);
	}

	@Override
	public final void setRunningProtoConfig(double val) {
		setRunningProtoConfig(new ProtoConfig(Double.valueOf(val)), null);
	}

	@Override
	public final synchronized ProtoConfig getSuspendProtoConfig() {
		return suspendConfig == null ? ProtoConfig.OFF : suspendConfig;
	}

	@Override
	public final synchronized void setSuspendProtoConfig(ProtoConfig config) {
		suspendConfig = config;
	}

	@Override
	public synchronized ProtoConfig getProtoConfig() {
		// While suspended, the suspend config drives doActionWrapper's empty-protocol test instead
		// of the running config.
		if (isSuspended()) {
			return getSuspendProtoConfig();
		} else {
			return getRunningProtoConfig();
		}
	}

	@Override
	public final synchronized Object getProtoConfigValue() {
		// Reads the fields directly, so a null config gives null here, while getProtoConfig would
		// give OFF or EMPTY.
		if (isSuspended()) {
			if (suspendConfig == null) {
				return null;
			}
			return suspendConfig.getValue();
		}

		if (runningConfig == null) {
			return null;
		}
		return runningConfig.getValue();
	}

	// ----------------------------------------------------------------------------
	// Utils

	protected void notifyAccChangedToClients() {
		// The model's serialized form is broadcast, and a started experiment then refreshes its
		// cycle for this key.
		sendPacketToAll("acc-changed", getKey(), serialize());

		LiveExperimentSubSystem expSys = getGroup().getExperimentSys();
		if (expSys != null && expSys.isStarted()) {
			expSys.updateCycle(getKey());
		}
	}

	@Override
	public final double[] computeRegression(ETrendFunction func, int fromSec, int toSec) throws Exception {
		LiveExperimentSubSystem expSys = getGroup().getExperimentSys();
		if (expSys == null) {
			throw new IllegalArgumentException("Accessory not in an experiment");
		}

		LicenseManagerBase mgr = LicenseManagerBase.getInstance();
		// Linear trends are always allowed. Any other function needs the regression license
		// feature, and no license manager at all also ends in LicenseException.
		if (mgr != null && (mgr.hasFeature(Feature.EXP_REGRESS) || ETrendFunction.LIN == func)) {
			RegressionDataProvider provider = Server.getInstance().getDb().createRegressionDataProvider(expSys.getId(), getKey(), fromSec, toSec);
			double[] ret = Regression.computeRegression(func, provider);
			return ret;
		}
		throw new LicenseException("Regression not licensed: " + func);
	}

	// ----------------------------------------------------------------------------
	// Calibration

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	protected double calibrateRawValue(double rawVal) {
		// Uses only the "std" calibrator. When none is set, or the device reported an error for
		// it, the raw value is returned unchanged.
		Calibrator calibStd = getCurrentCalib("std");
		if (calibStd == null) {
			return rawVal;
		}

		return calibStd.calibrate(rawVal);
	}

	@Override
	public final ECalibFunction getCalibFunction(String calibType) {
		return getBase().getCalibFunction(calibType);
	}

	@Override
	public final int getMinCalibPoints(String calibType) {
		return getBase().getMinCalibPoints(calibType);
	}

	@Override
	public final String toString() {
		return baseAcc.toString();
	}

	public static double[] buildCalibrationConsts(DeviceIncomingMessage answer, int paramOffset) {
		// Collects every parameter from the offset to the end. Example: 5 parameters and offset 2
		// give 3 constants, taken from parameters 2, 3 and 4. A negative offset or an error answer
		// gives null.
		if (paramOffset < 0 || answer.isError()) {
			return null;
		}

		int count = answer.paramCount() - paramOffset;
		double[] result = new double[count];
		for (int i = 0; i < count; i++) {
			result[i] = answer.getDoubleParam(i + paramOffset);
		}
		return result;
	}

	public static double[] buildCalibrationConsts(DeviceOutgoingMessage cmd, int paramOffset) {
		// Same collection as the answer variant, taken from the parameters of an outgoing command.
		if (paramOffset < 0) {
			return null;
		}

		int count = cmd.paramCount() - paramOffset;
		double[] result = new double[count];
		for (int i = 0; i < count; i++) {
			result[i] = cmd.getDoubleParam(i + paramOffset);
		}
		return result;
	}

	public int getLastWriteTenths() {
		return lastWriteTenths;
	}

	public void setLastWriteTenths(int expTimeTenths) {
		lastWriteTenths = expTimeTenths;
	}

	protected Calibrator createCalibrator(String calibType, double[] hwFuncConsts) {
		return new Calibrator(getCalibFunction(calibType), hwFuncConsts);
	}

	public Calibrator getCurrentCalib(String type) {
		if (calibrators == null) {
			return null;
		}
		return calibrators.get(type);
	}

	// hwFuncConsts can be null in case of device error
	public final void setCurrentCalib(String calibType, double[] hwFuncConsts, boolean isError) {
		// The map is created on first use.
		if (calibrators == null) {
			calibrators = new HashMap<>(4);
		}

		if (isError) {
			// The null entry makes getCurrentCalib return null for this type, so readCalibration
			// does not build a record from the device and calibrateRawValue passes values through
			// unchanged.
			calibrators.put(calibType, null);
		} else {
			Calibrator cal = createCalibrator(calibType, hwFuncConsts);
			calibrators.put(calibType, cal);
		}
	}

	// Override to handle situation when std calibration was removed by user
	public void handleHwCalibrationChanged(String calibType) {
		// The base isHwCalibrated always returns true, so this branch can only act in a subclass
		// that overrides it. It then sets the error and switches to raw measuring.
		if ("std".equals(calibType) && !isHwCalibrated(calibType)) {
			setError("Not calibrated");
			setRawMeasure(true);
		}
	}

	// --------------------------------------------------------------------------------
	// Preserve config

	public void createHwBackup() {
	}

	public void restoreHwBackup(String target) {
	}

	protected void restoreHwBackupLog() {
        logger.info("Restoring HW config of " + getKey());
	}

	// --------------------------------------------------------------------------------
	// User configurable

	public final void saveUConfigToSession(AccessoryConfig accConfig) {
		ConfigSession cfg = ConfigSession.getInstance();

		// Null values are skipped, so earlier session values stay in place for those keys.
		for (UserConfig<?> ucfg : accConfig) {
			Object value = ucfg.getValue();
			if (value != null) {
				cfg.setDeviceAccessoryProperty(getDevice(), getKey(), ucfg.getKey(), value);
			}
		}
	}

	public void applyUConfig(AccessoryConfig accConfig) {
		// Apply others directly
		if (this instanceof ISuspendableAccessory) {
			// The casts expect the value types that buildUConfig registers for these keys:
			// Integer, String and Double.
			Integer ivalue = (Integer)accConfig.getValue("suspendTimeout");
			if (ivalue != null) {
				setSuspendTimeout(ivalue.intValue());
			}
		}

		if (this instanceof IExtendedAccessory) {
			String svalue = (String)accConfig.getValue("suspendPattern");
			if (svalue != null) {
				try {
					// Compiled as entered, without the ':' replacement that readSuspendPattern
					// applies. On a syntax error the previous pattern is kept.
					Pattern patt = Pattern.compile(svalue);
					setSuspendPattern(patt);
				} catch (PatternSyntaxException e) {
					logger.severe("Invalid suspend pattern entered: " + svalue);
				}
			}
		}

		if (isSensor()) {
			Integer ivalue = (Integer)accConfig.getValue("nonRecordingActionPeriod");
			if (ivalue != null) {
				setReportingPeriod(ivalue.intValue());
			}

			ivalue = (Integer)accConfig.getValue("historyItems");
			if (ivalue != null) {
				// getDataHistory is non-null for sensors only when a subsystem was present at
				// construction.
				getDataHistory().setCapacity(ivalue.intValue());
			}

			Double dvalue = (Double)accConfig.getValue("averageWeight");
			if (dvalue != null) {
				getDataHistory().setDefaultWeightCoef(dvalue.doubleValue());
			}
		}
	}

	public AccessoryConfig buildUConfig() {
		AccessoryConfig accConfig = new AccessoryConfig();

		if (this instanceof ISuspendableAccessory) {
			// The allowed ranges are 0 to 3600 s for suspend timeout, 1 to 36000 s for reporting
			// period, 1 to 20 history items and 0.0 to 1.0 for averaging weight.
			accConfig.addUConfig("suspendTimeout", Integer.valueOf(getSuspendTimeout()), Integer.valueOf(0), Integer.valueOf(3600), null, "Suspend timeout in seconds.");
		}

		if (this instanceof IExtendedAccessory) {
			accConfig.addUConfig("suspendPattern", getSuspendPattern().toString(), null, "Pattern describing the accessories to suspend when this one has to be measured.");
		}

		if (isSimpleSensor()) {
			accConfig.addUConfig("nonRecordingActionPeriod", Integer.valueOf(getReportingPeriod()), Integer.valueOf(1), Integer.valueOf(36000), null, "How often perform measuring without recording to DB.");
		}

		if (isSensor()) {
			accConfig.addUConfig("historyItems", Integer.valueOf(getDataHistory().getCapacity()), Integer.valueOf(1), Integer.valueOf(20), null, "Number of items in data history.");
			accConfig.addUConfig("averageWeight", Double.valueOf(getDataHistory().getDefaultWeightCoef()), Double.valueOf(0.0), Double.valueOf(1.0), null, "Average weight default coefficient.");
		}

		return accConfig;
	}

}
