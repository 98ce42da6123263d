/*
 * Names the light driver command codes for the Multi Cultivator, 1021 to 1025 and 1032 to 1034,
 * with the same names and values as in MultiCultivatorCommands.
 */
package psi.bioreactor.message.command.gen;

/**
 * Contains IDs of commands for Multi Cultivator module Lights drivers.
 */ 

public final class MultiCultivatorLightsCommands {

	public static final short GET_LIGHT_SETTINGS = 1021;
	public static final short SET_LIGHT_STATE = 1022;
	public static final short SET_LIGHT_PERCENTAGE = 1023;
	public static final short SET_LIGHT_INTENSITY = 1024;
	public static final short SET_LIGHT_DAC = 1025;
	
	public static final short GET_LIGHT_CALIBRATION = 1032;
	public static final short SET_LIGHT_CALIBRATION_MAX = 1033;
	public static final short SET_LIGHT_CALIBRATION = 1034;
}
