package psi.bioreactor.core.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class implements PID Control algorithm (Proportional Integral
 * Derivative)
 */
public class PIDController {

	private static final Logger logger = Logger.getLogger(PIDController.class.getName());
	private double kP = 1.0; // factor for "proportional" control
	private double kI = 1.0; // factor for "integral" control
	private double kD = 1.0; // factor for "derivative" control
	private double inputValue; // current input from the sensor
	private double setPoint = 0.0;
	private double minOutput = 0.0;// minimum output
	private double minEffectiveOutput = 0.0; // effective minimum
	private double maxOutput = 1.0;// maximum output
	private double maxInput = 0.0;// maximum input - limit setpoint to this
	private double minInput = 0.0;// minimum input - limit setpoint to this
	private double error = 0.0;
	private double prevError = 0.0;
	private double totalError = 0.0;
	private double tolerance = 0.05; // how close to the set point is considered to be on target (percentage)
	private double result = 0.0;
	private long lastControllMs = 0; // last controller run time

	public PIDController() {
	}

	/**
	 * Set the Proportional coefficient of the PID controller gain
	 * @param d factor for "proportional" control
	 */
	public synchronized void setP(double d) {
		// Changing a gain rescales the stored value so its product with the gain is unchanged; a
		// zero gain skips rescaling. For example, kP going from 2 to 4 halves error.
		if (d != 0.0) {
			error *= kP / d;
		}
		kP = d;
	}

	/**
	 * Set the Integral coefficient of the PID controller gain
	 * @param d factor for "integral" control
	 */
	public synchronized void setI(double d) {
		if (d != 0.0) {
			totalError *= kI / d;
		}
		kI = d;
	}

	/**
	 * Set the Derivative coefficient of the PID controller gain
	 * @param d factor for "derivative" control
	 */
	public synchronized void setD(double d) {
		if (d != 0.0) {
			prevError *= kD / d;
		}
		kD = d;
	}

	/**
	 * @return factor for "proportional" control
	 */
	public synchronized double getP() {
		return kP;
	}

	/**
	 * @return factor for "integral" control
	 */
	public synchronized double getI() {
		return kI;
	}

	/**
	 * @return factor for "derivative" control
	 */
	public synchronized double getD() {
		return kD;
	}

	/**
	 * Update output and return bounded result
	 */
	public synchronized double controll() {
		long t = System.currentTimeMillis();
		double dt;
		// The first run, the first run after reset, or a clock that did not advance uses dt = 1 s.
		if (lastControllMs != 0 && lastControllMs < t) {
			dt = (t - lastControllMs) / 1000.0;
		} else {
			dt = 1;
		}

		lastControllMs = t;

		error = setPoint - inputValue;

		// The integral accumulates error times seconds: error 2 over dt 0.5 adds 1.
		double newTotalError = totalError + error * dt;

		// Keeps the integral term alone within minOutput and maxOutput. For example, kI 0.5 with
		// maxOutput 1 caps totalError at 2.
		if (kI == 0.0) {
			totalError = newTotalError;
		}
		else if (newTotalError*kI > maxOutput) {
			// Anti windup
			totalError = maxOutput/kI;
		}
		else if (newTotalError*kI < minOutput) {
			totalError = minOutput/kI;
		}
		else {
			totalError = newTotalError;
		}

		// The derivative acts on error change, so a setpoint step produces a one-step spike.
		double diffError = (error - prevError) / dt;
		result = kP * error + kI * totalError + kD * diffError;

		// Values are truncated to int for the log only.
		if (logger.isLoggable(Level.FINE)) {
			StringBuilder bld = new StringBuilder();
			bld.append("E:").append((int) error)
				.append(" dE:").append((int) diffError)
				.append(" tE:").append((int) totalError);
			logger.fine(bld.toString());
		}

		// prevError must be updated after diffError is computed.
		prevError = error;
		return getResult();
	}

	/**
	 * @return unbound result
	 */
	public synchronized double getUnboundResult() {
		return result;
	}

	/**
	 * Clamps the result to minOutput and maxOutput. Values strictly between minOutput and
	 * minEffectiveOutput are raised to minEffectiveOutput, while exactly minOutput passes. With
	 * range 0, 0.2, 1: 0.1 gives 0.2, 0 stays 0, and 1.5 gives 1.
	 */
	public synchronized double getResult() {
		double out = result;

		if (out > maxOutput) {
			out = maxOutput;
		} else if (out > minOutput && out < minEffectiveOutput) {
			out = minEffectiveOutput;
		} else if (out < minOutput) {
			out = minOutput;
		}

		return out;
	}

	public synchronized void setInputRange(double minimumInput,
		double maximumInput) {
		minInput = minimumInput;
		maxInput = maximumInput;
		// Reapplies the current setpoint so it is clamped to the new range.
		setSetpoint(setPoint);
	}

	/**
	 * Set the output range
	 * @param minimumOutput
	 * @param minimumEffectiveOutput
	 * @param maximumOutput
	 */
	public synchronized void setOutputRange(double minimumOutput, double minimumEffectiveOutput, double maximumOutput) {
		minOutput = minimumOutput;
		minEffectiveOutput = minimumEffectiveOutput;
		maxOutput = maximumOutput;
	}

	public synchronized void setSetpoint(double sp) {
		// Clamping applies only when maxInput exceeds minInput, so the default 0..0 leaves
		// setpoints unlimited.
		if (maxInput > minInput) {
			if (sp > maxInput) {
				setPoint = maxInput;
			} else if (sp < minInput) {
				setPoint = minInput;
			} else {
				setPoint = sp;
			}
		} else {
			setPoint = sp;
		}
		logger.fine("setPoint: " + setPoint);
	}

	public synchronized double getSetpoint() {
		return setPoint;
	}

	public synchronized double getError() {
		return error;
	}

	public synchronized double getTotalError() {
		return totalError;
	}

	public synchronized double getPrevError() {
		return prevError;
	}

	public synchronized void setTolerance(double percent) {
		tolerance = percent;
	}

	public synchronized boolean onTarget() {
		// tolerance is a percentage of the input span: 5 over 0..200 means |error| below 10. With
		// no input range set, the span is 0 and this is always false.
		return Math.abs(error) < tolerance / 100 * (maxInput - minInput);
	}

	/**
	 * Clearing lastControllMs makes the next controll use dt = 1. The last result is kept.
	 */
	public synchronized void reset() {
		lastControllMs = 0;
		error = 0;
		prevError = 0;
		totalError = 0;
	}

	/**
	 * Resets only totalError
	 */
	public synchronized void resetTotalError() {
		totalError = 0;
	}

	/**
	 * Set current input value - Input from sensor
	 */
	public synchronized void setInput(double input) {
		this.inputValue = input;
	}

}
