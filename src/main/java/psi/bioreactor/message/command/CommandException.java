/*
 * Checked exception of the command layer; CommandDeviceStub.prepareSend wraps it in a
 * MessageException on the send path.
 */
package psi.bioreactor.message.command;

/**
 * Superclass of CommandUnsupportedException and CommandInvalidException.
 */
@SuppressWarnings("serial")
public class CommandException extends Exception {
    public CommandException(String msg) {
        super(msg);
    }

    public CommandException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
