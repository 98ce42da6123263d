package psi.bioreactor.server.scripting.accessories;

import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.core.regression.ETrendFunction;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.IAccessoryCalibration;
import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.core.scripting.device.IDeviceSubSystem;
import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.server.accessories.ErrorStateChecker;

public interface IServerAccessory extends IAccessory {

	// ***** Accessory Allocation *****

	IDeviceSubSystem getSubSystem();

	/**
	 * Returns device to which this accessory belongs or null if accessory does not belong to any device.
	 */
	IDevice getDevice();

	// ***** Protocol association ******

	IGroup getGroup();

	/**
	 * Returns running program parameters for this accessory.
	 */
	ProtoConfig getRunningProtoConfig();

	void setRunningProtoConfig(ProtoConfig cfg);

	void setRunningProtoConfig(double value);

	/**
	 * Returns program parameters from suspended program for this accessory.
	 */
	ProtoConfig getSuspendProtoConfig();

	void setSuspendProtoConfig(ProtoConfig cfg);

	Object getProtoConfigValue();

	ProtoConfig getProtoConfig();

	/**
	 * Gets timeout in seconds for not measured values (delta value from current time). 
	 */
	int getSuspendTimeout();

	/**
	 * Sets timeout in seconds for not measured values (delta value from current time).
	 * Protocol can be suspended after this time interval if value has been not received from accessory. 
	 */
	void setSuspendTimeout(int suspendTimeoutSec);

	/**
	 * Returns true if last received value from device is out of current bounds (current protocol configuration). 
	 */
	boolean isValueExceeded();

	/**
	 * Returns true if there is at least one accessory that does not wait confirmation to continue program.
	 */
	boolean isSuspended();

	/**
	 * Sets accessory state 'need reset'. 
	 * When state is set the device must perform reset sequence and set OK state regardless of any errors.
	 */
	void needReset(boolean needReset);

	/**
	 * Returns true if accessory state is set 'need reset'.
	 */
	boolean needReset();

	void setErrorStateChecker(ErrorStateChecker checker);

	// ***** calibrations *****

	boolean isSwCalibrated(String userName);

	boolean isHwCalibrated(String userName);

	IAccessoryCalibration<?> createCalibration(String userName);

	void applyCalibration(IAccessoryCalibration<?> calib);

	// ***** control ******

	boolean setControlledBy(String owner, boolean control, boolean force);

	boolean isAlive();

	void incWarning();

	void decWarning();

	// ***** scripting support *****

	PropertyMap context();

	// ***** Data Analysis  *****

	/**
	 * Computes regression and returns function values bounded to range.
	 * If there is not enough history data, returns empty list. 
	 */
	double[] computeRegression(ETrendFunction trend, int prevN, int interval) throws Exception;

	double getAvgValue();

	double getAvgValue(int prevN);

	double getWeightedAvgValue(int prevN, double weightCoef);

	double getWeightedAvgValue(double weightCoef);

	/**
	 * Returns weighted average value of this accessory (from last measurement moment to minMeasurePoints in the past)
	 * If there is not enough history data returns last measured value.
	 * If there is not enough measurements for current interval than measured value fetched from protocols history for missed response points.
	 */
	double getWeightedAvgValueOnInterval(int minMeasurePoints, double leftConfidence);

	IDataHistory getDataHistory();

	boolean wasMeasured(int prevN, int minutes);

	int getReportingPeriod();

	void setReportingPeriod(int reportingPeriod);
}
