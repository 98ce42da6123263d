/*
 * Declares no answer code constants; switch command codes sit in a separate class.
 */
package psi.bioreactor.message.command.gen;

public final class PhotobioreactorSwitchesAnswers {

}
