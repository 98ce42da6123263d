/*
 * Creates validated Command instances from a definition set: each public entry point passes into
 * bld, which looks the id up as a command or an answer definition and hands the values to the
 * checking Command constructor, so a wrong count or type surfaces as CommandInvalidException.
 */
package psi.bioreactor.message.command;

import psi.bioreactor.core.command.CommandDef;

/** Builds command or answer. Checks that the command id and paramlist are valid. */
public class CommandBuilder {

	/**
	 * A null set fails with CommandUnsupportedException before any lookup.
	 */
	private static Command bld(CommandDefSet supported, short cmdId, boolean isCmd, Object... paramList) throws CommandException {
		String strType = (isCmd ? "command" : "answer");
		if (supported == null) {
			throw new CommandUnsupportedException("No " + strType + "s loaded");
		}
		CommandDef def = supported.getDefinition(cmdId, isCmd);
		Command cmd = new Command(def, paramList);
		return cmd;
	}

	public static Command buildCommand(CommandDefSet supported, short cmdId, Object...paramList) throws CommandException {
		return bld(supported, cmdId, true, paramList);
	}

	/**
	 * Takes an explicit array for callers that already hold the values; behaviour matches
	 * buildCommand.
	 */
	public static Command buildCommandA(CommandDefSet supported, short cmdId, Object[] paramList) throws CommandException {
		return bld(supported, cmdId, true, paramList);
	}

	public static Command buildAnswer(CommandDefSet supported, short cmdId, Object... paramList) throws CommandException {
		return bld(supported, cmdId, false, paramList);
	}
}
