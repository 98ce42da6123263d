package psi.bioreactor.message.command.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link CommandsParser}.
 */
public interface CommandsListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link CommandsParser#root}.
	 * @param ctx the parse tree
	 */
	void enterRoot(CommandsParser.RootContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#root}.
	 * @param ctx the parse tree
	 */
	void exitRoot(CommandsParser.RootContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#defs}.
	 * @param ctx the parse tree
	 */
	void enterDefs(CommandsParser.DefsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#defs}.
	 * @param ctx the parse tree
	 */
	void exitDefs(CommandsParser.DefsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#include}.
	 * @param ctx the parse tree
	 */
	void enterInclude(CommandsParser.IncludeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#include}.
	 * @param ctx the parse tree
	 */
	void exitInclude(CommandsParser.IncludeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#cmdType}.
	 * @param ctx the parse tree
	 */
	void enterCmdType(CommandsParser.CmdTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#cmdType}.
	 * @param ctx the parse tree
	 */
	void exitCmdType(CommandsParser.CmdTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#paramList}.
	 * @param ctx the parse tree
	 */
	void enterParamList(CommandsParser.ParamListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#paramList}.
	 * @param ctx the parse tree
	 */
	void exitParamList(CommandsParser.ParamListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#param}.
	 * @param ctx the parse tree
	 */
	void enterParam(CommandsParser.ParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#param}.
	 * @param ctx the parse tree
	 */
	void exitParam(CommandsParser.ParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#fileName}.
	 * @param ctx the parse tree
	 */
	void enterFileName(CommandsParser.FileNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#fileName}.
	 * @param ctx the parse tree
	 */
	void exitFileName(CommandsParser.FileNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#paramDescr}.
	 * @param ctx the parse tree
	 */
	void enterParamDescr(CommandsParser.ParamDescrContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#paramDescr}.
	 * @param ctx the parse tree
	 */
	void exitParamDescr(CommandsParser.ParamDescrContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#cmdName}.
	 * @param ctx the parse tree
	 */
	void enterCmdName(CommandsParser.CmdNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#cmdName}.
	 * @param ctx the parse tree
	 */
	void exitCmdName(CommandsParser.CmdNameContext ctx);
}
