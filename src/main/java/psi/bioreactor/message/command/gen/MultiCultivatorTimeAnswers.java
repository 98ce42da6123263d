/*
 * Declares no constants; no answer codes for the time commands are listed here.
 */
package psi.bioreactor.message.command.gen;

public final class MultiCultivatorTimeAnswers {
	
}
