/*
 * Ten short answer codes, 300 to 310 plus 400, matching the first ten entries of TR2025Answers and
 * its copies by name and value; 301 and 309 are absent.
 */
package psi.bioreactor.message.command.gen;

public final class UserlandCoreAnswers {
	public final static short EEPROM_ERROR = 300;
	public final static short NO_SUCH_COMPONENT = 302;
	public final static short OVERFLOW = 303;
	public final static short NO_SENSOR = 304;
	public final static short NOT_CALIBRATED = 305;
	public final static short CALCULATION_ERROR = 306;
	public final static short OUT_OF_RANGE = 307;
	public final static short REGRESSION_WARNING = 308;
	public final static short FRAM_ERROR = 310;
	public final static short CALIBRATION_RESPONSE = 400;
}
