/*
 * TR_SETTINGS 2000 is GET_TR_SETTINGS 1000 plus 1000.
 */
package psi.bioreactor.message.command.gen;

public final class MultiCultivatorThermoAnswers {
	public static final short TR_SETTINGS = 2000;
}
