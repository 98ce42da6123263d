/*
 * Five short event codes from 11000 to 11006, above the 10001 ceiling of the answer lists; 11002
 * and 11005 are skipped.
 */
package psi.bioreactor.message.command.gen;

public final class UserlandEventsAnswers {
	public final static short TEMP_CHANGE = 11000;
	public final static short LIGHT_CHANGE = 11001;
	public final static short PROTOCOL_CHANGE = 11003;
	public final static short ERROR_REGISTER = 11004;
	public final static short OD_CALIBRATION_CHANGE = 11006;
	
}
