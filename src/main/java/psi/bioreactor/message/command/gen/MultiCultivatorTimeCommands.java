/*
 * Clock codes 1080 and 1081, the same as in MultiCultivatorODCommands.
 */
package psi.bioreactor.message.command.gen;

public final class MultiCultivatorTimeCommands {
	
	public static final short GET_TIME = 1080;
	public static final short SET_TIME = 1081;
}
