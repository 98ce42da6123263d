/*
 * Provides empty bodies for every callback of the CommandsListener parse-tree listener, so a
 * subclass overrides only the rule callbacks it needs. A tree walker calls a rule's enter method
 * before visiting that node's children and the matching exit method after them, so state pushed in
 * an enter callback can be popped in the exit callback.
 */
package psi.bioreactor.message.command.parser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link CommandsListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class CommandsBaseListener implements CommandsListener {
	@Override public void enterRoot(CommandsParser.RootContext ctx) { }
	@Override public void exitRoot(CommandsParser.RootContext ctx) { }
	@Override public void enterDefs(CommandsParser.DefsContext ctx) { }
	@Override public void exitDefs(CommandsParser.DefsContext ctx) { }
	@Override public void enterInclude(CommandsParser.IncludeContext ctx) { }
	@Override public void exitInclude(CommandsParser.IncludeContext ctx) { }
	@Override public void enterCmdType(CommandsParser.CmdTypeContext ctx) { }
	@Override public void exitCmdType(CommandsParser.CmdTypeContext ctx) { }
	@Override public void enterParamList(CommandsParser.ParamListContext ctx) { }
	@Override public void exitParamList(CommandsParser.ParamListContext ctx) { }
	@Override public void enterParam(CommandsParser.ParamContext ctx) { }
	@Override public void exitParam(CommandsParser.ParamContext ctx) { }
	@Override public void enterFileName(CommandsParser.FileNameContext ctx) { }
	@Override public void exitFileName(CommandsParser.FileNameContext ctx) { }
	@Override public void enterParamDescr(CommandsParser.ParamDescrContext ctx) { }
	@Override public void exitParamDescr(CommandsParser.ParamDescrContext ctx) { }
	@Override public void enterCmdName(CommandsParser.CmdNameContext ctx) { }
	@Override public void exitCmdName(CommandsParser.CmdNameContext ctx) { }

	/**
	 * The generic callbacks run for every rule and token in addition to the rule-specific pair;
	 * leaving them empty means only the overridden methods do any work.
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	@Override public void visitTerminal(TerminalNode node) { }
	@Override public void visitErrorNode(ErrorNode node) { }
}
