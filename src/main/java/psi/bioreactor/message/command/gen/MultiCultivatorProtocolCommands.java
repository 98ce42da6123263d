/*
 * Protocol command codes 1060–1068, with the same values as in MultiCultivatorODCommands, so
 * either class yields the same number on the wire.
 */
package psi.bioreactor.message.command.gen;

public final class MultiCultivatorProtocolCommands {

	public static final short SET_PROTOCOL_STATE = 1060;

	public static final short GET_PROTOCOL_FUNCTION = 1061;
	public static final short SET_PROTOCOL_FUNCTION = 1062;

	public static final short GET_PROTOCOL_TIMING = 1063;
	public static final short SET_PROTOCOL_TIMING = 1064;

	public static final short GET_PROTOCOL_START = 1065;
	public static final short SET_PROTOCOL_START = 1066;
	public static final short GET_PROTOCOL_STATE = 1067;
	
	public static final short GET_FUNCTION_CONFIG = 1068;
	
}
