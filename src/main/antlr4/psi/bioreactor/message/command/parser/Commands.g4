/*
 * Command manifests in the old text format, read when <name>.xml is absent:
 *   include common/core
 *   command 21 !set-device-name (string name "the new name")
 *   answer 5 device-name (string name)
 * '#' starts a comment. While root() runs, every definition and include goes to
 * CommandDefSet.current(), the set being loaded.
 */
grammar Commands;

@parser::header {
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParam;
import psi.bioreactor.core.command.CommandParamType;
import psi.bioreactor.message.command.CommandDefSet;
}

root
    : ( include | defs )* EOF
    ;

defs
    : cmdType INT cmdName paramList?
      {
        CommandDef def = new CommandDef($INT.int, $cmdName.text, $cmdType.isCmd,
            $paramList.ctx == null ? new ArrayList<CommandParam>() : $paramList.params);
        def.setManifest(CommandDefSet.current().getName());
        CommandDefSet.current().add(def);
      }
    ;

include
    : 'include' fileName
      {
        try {
            CommandDefSet.create($fileName.text);
        } catch (IOException e) {
            // As in the XML form, a failed include is logged and the rest of the manifest loads.
            Logger.getLogger(CommandsParser.class.getName()).severe(e.getMessage());
        }
      }
    ;

cmdType returns [boolean isCmd]
    : 'command' { $isCmd = true; }
    | 'answer' { $isCmd = false; }
    ;

paramList returns [List<CommandParam> params = new ArrayList<>()]
    : '(' ( param { $params.add($param.value); } ( ',' param { $params.add($param.value); } )* )? ')'
    ;

param returns [CommandParam value]
    : type=NAME name=NAME paramDescr?
      {
        $value = new CommandParam(CommandParamType.valueOf($type.text.toUpperCase()), $name.text,
            $paramDescr.ctx == null ? null : $paramDescr.descr);
      }
    ;

fileName
    : NAME
    ;

paramDescr returns [String descr]
    : STRING { $descr = $STRING.text.substring(1, $STRING.text.length() - 1); }
    ;

cmdName
    : NAME
    ;

INT : [0-9]+ ;
NAME : [a-zA-Z_!] [a-zA-Z0-9_\-/.!]* ;
STRING : '"' ~["\r\n]* '"' ;
COMMENT : '#' ~[\r\n]* -> skip ;
WS : [ \t\r\n]+ -> skip ;
