/*
 * A final class with no members; it holds no command codes.
 */
package psi.bioreactor.message.command.gen;

public final class UserlandEventsCommands {

}
