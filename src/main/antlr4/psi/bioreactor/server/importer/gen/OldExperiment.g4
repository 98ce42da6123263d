/*
 * Old experiment files (info, data lines): Scheme-like lists, read into a tree of ScBase nodes.
 *   (start "2015/03/01 10:00:00") (device-info (who pbr) (ods 680 735))
 *   (time 12) (light-unspecific (OD-680 0.52) (temperature 30.1))
 * A list is named by its head, a symbol or a string; atoms are strings, numbers, #t/#f
 * (true/false), null and bare symbols.
 */
grammar OldExperiment;

@parser::header {
import psi.bioreactor.server.importer.scheme.ScBase;
}

@parser::members {
private ScBase scRoot;

public ScBase getScRoot() {
    return scRoot;
}

private static String unquote(String text) {
    return text.substring(1, text.length() - 1).replace("\\\"", "\"");
}
}

root
    : { scRoot = new ScBase(null, null); } ( item { scRoot.add($item.node); } )* EOF
    ;

item returns [ScBase node]
    : '(' head ( item { $head.node.add($item.node); } )* ')' { $node = $head.node; }
    | '(' ')' { $node = new ScBase(null, null); }
    | atom { $node = $atom.node; }
    ;

head returns [ScBase node]
    : SYMBOL { $node = new ScBase($SYMBOL.text, null); }
    | STRING { $node = new ScBase(unquote($STRING.text), null); }
    ;

atom returns [ScBase node]
    : STRING { $node = new ScBase(null, unquote($STRING.text)); }
    | INT { $node = new ScBase(null, Long.valueOf($INT.text)); }
    | FLOAT { $node = new ScBase(null, Double.valueOf($FLOAT.text)); }
    | TRUE { $node = new ScBase(null, Boolean.TRUE); }
    | FALSE { $node = new ScBase(null, Boolean.FALSE); }
    | NULL { $node = new ScBase(null, null); }
    | SYMBOL { $node = new ScBase($SYMBOL.text, $SYMBOL.text); }
    ;

TRUE : '#t' | 'true' ;
FALSE : '#f' | 'false' ;
NULL : 'null' | 'nil' ;
INT : '-'? [0-9]+ ;
FLOAT : '-'? [0-9]* '.' [0-9]+ ( [eE] [+-]? [0-9]+ )? | '-'? [0-9]+ [eE] [+-]? [0-9]+ ;
STRING : '"' ( '\\' . | ~["\\] )* '"' ;
SYMBOL : [a-zA-Z_] [a-zA-Z0-9_\-+.:/]* ;
COMMENT : ';' ~[\r\n]* -> skip ;
WS : [ \t\r\n]+ -> skip ;
