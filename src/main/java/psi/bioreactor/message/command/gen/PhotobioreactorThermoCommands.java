/*
 * Sixteen short command codes, each a compile-time constant that the Java compiler inlines into
 * any class using it, so a changed value reaches callers only after they are recompiled.
 */
package psi.bioreactor.message.command.gen;

public final class PhotobioreactorThermoCommands {
	/**
	 * Values lie between 1080 and 1193 and are not declared in numeric order; 1080 comes last as
	 * TR_GET_FW_VERSION.
	 */
	public final static short GET_TR_SETTINGS = 1081;
	public final static short SET_TR_STATE = 1083;
	public final static short SET_TR_TEMP = 1082;
	public final static short GET_TR_TEMP = 1090;
	public final static short TR_WHO = 1180;
	public final static short TR_PROGRAMMING_COMPLETED = 1181;
	public final static short TR_PROGRAMMING_STATE = 1182;
	public final static short TR_PROGRAM_ERASE = 1185;
	public final static short TR_FILL_PAGE = 1187;
	public final static short TR_SEND_BUFFER = 1188;
	public final static short TR_RUN_BOOTLOADER = 1183;
	public final static short TR_RUN_USERLAND = 1184;
	public final static short TR_GET_TCAL = 1191;
	public final static short TR_SET_TCAL = 1192;
	public final static short TR_GET_FW_VERSION = 1080;
	public final static short TR_GET_FW_INFO = 1193;
	
}
