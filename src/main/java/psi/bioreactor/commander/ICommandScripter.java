/*
 * Declares what a script can do with its device: send a command by name or by numeric id, either
 * waiting for the reply or not, and check whether an id or a name is supported before sending.
 */
package psi.bioreactor.commander;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.message.command.CommandUnsupportedException;

public interface ICommandScripter {

	DeviceIncomingMessage send(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException;

	void sendNoWait(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException;

	DeviceIncomingMessage send(short id, Object... pars) throws CommandUnsupportedException, MessageException;

	void sendNoWait(short id, Object... pars) throws CommandUnsupportedException, MessageException;

	boolean isIdSupported(short cmdId);

	boolean isNameSupported(String cmdName);

}
