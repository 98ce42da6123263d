package psi.bioreactor.message.command.gen;

/**
 * Contains IDs of answers and indicators for each driver of Multi Cultivator module.
 */ 

public final class MultiCultivatorLightsAnswers {

	/**
	 * Each answer is its light GET command plus 1000, for example 1021 + 1000 = 2021.
	 */
	public static final short LIGHT_SETTINGS = 2021;
	public static final short LIGHT_CALIBRATION = 2032;
}
