/*
 * Adapts a live DeviceStub for the command panel and for scripts. Sends by numeric id first check
 * the id against the stub's command definition set, then send and either wait for the reply or
 * not. Sends by name look up the definition, pass a SentCommand to the onSend hook and then send
 * by the definition's id. The definitions handed to the panel are filtered to commands and cached
 * on first request. The fixed-arity overloads only pack their arguments into an array and delegate
 * to the varargs forms.
 */
package psi.bioreactor.commander;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.ICommandSender;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.gui.commander.CommanderPanelBase;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefSet;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.server.live.DeviceStub;

public class DirectDeviceWrapper implements ICommandSender, ICommandScripter {
	private final static Logger logger = Logger.getLogger(DirectDeviceWrapper.class.getName());

	/**
	 * Source of definitions, sending and the key; set in the constructor and never replaced.
	 */
	private DeviceStub<Command, Command> stub;
	/**
	 * Cached command definitions; null until commandDefinitions first runs.
	 */
	private Collection<CommandDef> commands;

	public DirectDeviceWrapper(DeviceStub<Command, Command> stub) {
		this.stub = stub;
	}

	@Override
	public void requestCommandDefinitions(Runnable callback) {
		// Definitions are read from the stub on demand, so the callback can run at once: directly
		// on the event thread, otherwise queued onto it.
		if (callback == null)
			return;
		if (!EventQueue.isDispatchThread())
			EventQueue.invokeLater(callback);
		else
			callback.run();
	}

	@Override
	public Collection<CommandDef> commandDefinitions(boolean includeModCmds) {
		// Built only once, so includeModCmds matters only on the first call and later calls get
		// the cached list whatever they pass; definitions for which isCmd is false are left out.
		if (this.commands == null) {
			CommandDefSet set = (CommandDefSet) stub.getSupportedCommands();
			this.commands = new ArrayList<>();
			for (CommandDef cmdDef : set.allDefinitions(includeModCmds)) {
				if (cmdDef.isCmd())
					this.commands.add(cmdDef);
			}
		}
		return this.commands;
	}

	@Override
	public void sendCommand(Object id, Object... pars) {
		// Goes straight to the stub's sendMessage, with no support check.
		stub.sendMessage(id, pars);
	}

	public DeviceIncomingMessage send(short id) throws CommandUnsupportedException, MessageException {
		// Passes a null parameter array, not an empty one, to the varargs form.
		return send(id, (Object[]) null);
	}

	public DeviceIncomingMessage send(short id, Object par1) throws CommandUnsupportedException, MessageException {
		return send(id, new Object[] { par1 });
	}

	public DeviceIncomingMessage send(short id, Object par1, Object par2) throws CommandUnsupportedException, MessageException {
		return send(id, new Object[] { par1, par2 });
	}

	public DeviceIncomingMessage send(short id, Object par1, Object par2, Object par3) throws CommandUnsupportedException, MessageException {
		return send(id, new Object[] { par1, par2, par3 });
	}

	public DeviceIncomingMessage send(short id, Object par1, Object par2, Object par3, Object par4) throws CommandUnsupportedException, MessageException {
		return send(id, new Object[] { par1, par2, par3, par4 });
	}

	public DeviceIncomingMessage send(short id, Object par1, Object par2, Object par3, Object par4, Object par5)
			throws CommandUnsupportedException, MessageException {
		return send(id, new Object[] { par1, par2, par3, par4, par5 });
	}

	@Override
	public DeviceIncomingMessage send(short id, Object... pars) throws CommandUnsupportedException, MessageException {
		CommandDefSet set = (CommandDefSet) stub.getSupportedCommands();
		// throws if the command is not supported
		set.getDefinition(id, true);
		// Blocks until the stub returns the reply message.
		return stub.sendMessageSync(id, pars);
	}

	/*** @see send(id, pars) */
	public DeviceIncomingMessage sendById(short id, Object... pars) throws CommandUnsupportedException, MessageException {
		return send(id, pars);
	}

	@Override
	public void sendNoWait(short id, Object... pars) throws CommandUnsupportedException, MessageException {
		CommandDefSet set = (CommandDefSet) stub.getSupportedCommands();
		// throws if the command is not supported
		set.getDefinition(id, true);
		// Checked like send, but returns without waiting for a reply.
		stub.sendMessageSyncNoWait(id, pars);
	}

	public DeviceIncomingMessage send(String cmdName) throws CommandUnsupportedException, MessageException {
		return send(cmdName, (Object[]) null);
	}

	public DeviceIncomingMessage send(String cmdName, Object par1) throws CommandUnsupportedException, MessageException {
		return send(cmdName, new Object[] { par1 });
	}

	public DeviceIncomingMessage send(String cmdName, Object par1, Object par2) throws CommandUnsupportedException, MessageException {
		return send(cmdName, new Object[] { par1, par2 });
	}

	public DeviceIncomingMessage send(String cmdName, Object par1, Object par2, Object par3) throws CommandUnsupportedException, MessageException {
		return send(cmdName, new Object[] { par1, par2, par3 });
	}

	public DeviceIncomingMessage send(String cmdName, Object par1, Object par2, Object par3, Object par4) throws CommandUnsupportedException, MessageException {
		return send(cmdName, new Object[] { par1, par2, par3, par4 });
	}

	public DeviceIncomingMessage send(String cmdName, Object par1, Object par2, Object par3, Object par4, Object par5) throws CommandUnsupportedException, MessageException {
		return send(cmdName, new Object[] { par1, par2, par3, par4, par5 });
	}

	@Override
	public DeviceIncomingMessage send(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException {
		return sendSync(cmdName, true, pars);
	}

	public DeviceIncomingMessage sendByName(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException {
		// Same path as send(String, Object...), waiting for the reply.
		return sendSync(cmdName, true, pars);
	}

	@Override
	public void sendNoWait(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException {
		// Same lookup and echo as send by name, but returns without a reply.
		sendSync(cmdName, false, pars);
	}

	private DeviceIncomingMessage sendSync(String cmdName, boolean wait, Object... pars) throws CommandUnsupportedException, MessageException {
		CommandDefSet set = (CommandDefSet) stub.getSupportedCommands();
		CommandDef def = set.findDefinition(cmdName);
		// onSend runs before the stub is called, so the echo shows up even if the send then fails.
		// Example: sendNoWait("who") looks up "who", echoes it, sends by its id and returns null.
		CommanderPanelBase.SentCommand sent = new CommanderPanelBase.SentCommand(def, pars, false);
		onSend(sent);

		if (wait)
			return stub.sendMessageSync(def.getId(), pars);
		else
			stub.sendMessageSyncNoWait(def.getId(), pars);

		return null;
	}

	/**
	 * Hook for subclasses that does nothing here; CommanderView overrides it to append the command
	 * text to the panel's results.
	 */
	protected void onSend(CommanderPanelBase.SentCommand sent) {
	}

	@Override
	public CommandDef getDefinition(short id, boolean isCmd) throws CommandUnsupportedException {
		CommandDefSet set = (CommandDefSet) stub.getSupportedCommands();
		return set.getDefinition(id, isCmd);
	}

	@Override
	public CommandDef getDefinitionNoThrow(short id, boolean isCmd) {
		CommandDefSet set = (CommandDefSet) stub.getSupportedCommands();
		return set.getDefinitionNoThrow(id, isCmd);
	}

	@Override
	public String getName() {
		// Name and key are both the stub's key.
		return stub.getKey();
	}

	@Override
	public String getKey() {
		return stub.getKey();
	}

	public String getType() {
		// Returns null when there is no stub, where the other accessors use the stub directly.
		return stub == null ? null : stub.getType();
	}

	@Override
	public void addWhoChangedListener(Runnable run) {
	}

	public void setSpeed(int speed) {
		Transport transport = stub.getDispatcher().getTransport();
		logger.info(transport.getKey() + " changing speed to " + speed);
		// Sends command id 20 with the speed and 30 as arguments through sendCommand, so there is
		// no support check and no wait for a reply.
		this.sendCommand((short) 20, speed, 30);
	}
	
	@Override
	public boolean isIdSupported(short cmdId) {
		CommandDefSet set = (CommandDefSet) stub.getSupportedCommands();
		// Looks only at command definitions (isCmd true) and gives false instead of throwing for
		// an unknown id.
		CommandDef def = set.getDefinitionNoThrow(cmdId, true);
		return def != null;		
	}

	@Override
	public boolean isNameSupported(String cmdName) {
		CommandDefSet set = (CommandDefSet) stub.getSupportedCommands();
		// An unknown name gives false instead of an exception.
		CommandDef def = set.findDefinitionNoThrow(cmdName);
		return def != null;		
	}
}
