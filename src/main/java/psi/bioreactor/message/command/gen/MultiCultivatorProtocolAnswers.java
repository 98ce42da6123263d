/*
 * Protocol answer codes, equal to MultiCultivatorODAnswers; the three 20xx codes are GET codes
 * plus 1000.
 */
package psi.bioreactor.message.command.gen;

public final class MultiCultivatorProtocolAnswers {

	
	public static final short PROTOCOL_RUNNING = 311;
	public static final short PROTOCOL_FUNCTION = 2061;
	public static final short PROTOCOL_TIMING = 2063;
	public static final short PROTOCOL_STATE = 2067;
	
}
