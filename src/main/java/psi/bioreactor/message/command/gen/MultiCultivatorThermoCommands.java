/*
 * Thermo command codes that repeat MultiCultivatorODCommands values; the offset pair 1100/1101
 * sits outside the 1000–1003 block.
 */
package psi.bioreactor.message.command.gen;

public final class MultiCultivatorThermoCommands {
	
	// Tr channel commands
	public static final short GET_TR_SETTINGS = 1000;
	public static final short SET_TR_STATE = 1001;
	public static final short SET_TR_TEMP = 1002;
	public static final short GET_TR_TEMP = 1003;
	
	public static final short GET_TEMP_OFFSET = 1100;
	public static final short SET_TEMP_OFFSET = 1101;

}
