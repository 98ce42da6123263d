/*
 * Exception for invalid commands, a CommandException with a message and optional cause.
 */
package psi.bioreactor.message.command;

public class CommandInvalidException extends CommandException {

    public CommandInvalidException(String mesg) {
        super(mesg);
    }

    public CommandInvalidException(String mesg, Throwable cause) {
        super(mesg, cause);
    }

}
