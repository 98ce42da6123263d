/*
 * A CommandException subtype with a message-only constructor and a message-plus-cause constructor,
 * both passed to the superclass.
 */
package psi.bioreactor.message.command;

public class CommandUnsupportedException extends CommandException {
    public CommandUnsupportedException(String msg) {
        super(msg);
    }

    public CommandUnsupportedException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
