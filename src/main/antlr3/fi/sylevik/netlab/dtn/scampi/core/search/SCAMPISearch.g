/**
 * Query language of QueryEngine.
 */
grammar SCAMPISearch;

options {
	output = AST;
}

@header {
package fi.sylevik.netlab.dtn.scampi.core.search;
}

@lexer::header {
package fi.sylevik.netlab.dtn.scampi.core.search;
}

@members {
	/** A syntax error ends the parse instead of being recovered from. */
	public void reportError(RecognitionException e) {
		throw new IllegalArgumentException(getErrorMessage(e, getTokenNames()), e);
	}
}

@lexer::members {
	public void reportError(RecognitionException e) {
		throw new IllegalArgumentException(getErrorMessage(e, getTokenNames()), e);
	}
}

expression
	:	orExpression EOF!
	;

orExpression
	:	andExpression (OR^ andExpression)*
	;

andExpression
	:	term (AND^ term)*
	;

term
	:	comparison
	|	'('! orExpression ')'!
	;

comparison
	:	key (EQUALS^ | NOTEQUALS^ | GREATER^ | GTEQ^ | LT^ | LTEQ^ | CONTAINS^ | NOTCONTAINS^) literal
	;

key
	:	ID
	|	STRING
	;

literal
	:	INT
	|	FLOAT
	|	STRING
	;

AND	:	'AND';
CONTAINS	:	'CONTAINS';
NOTCONTAINS	:	'NOTCONTAINS';
OR	:	'OR';
EQUALS	:	'==';
NOTEQUALS	:	'!=';
GTEQ	:	'>=';
GREATER	:	'>';
LTEQ	:	'<=';
LT	:	'<';

ID	:	('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_')*
	;

INT	:	'-'? NUM
	;

FLOAT	:	'-'? NUM '.' NUM EXPONENT?
	;

STRING	:	'"' (ESC_SEQ | ~('\\' | '"'))* '"'
	;

WS	:	(' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
	;

fragment
NUM	:	'0'..'9'+
	;

fragment
EXPONENT	:	('e' | 'E') ('+' | '-')? NUM
	;

fragment
ESC_SEQ	:	'\\' ('"' | '\\')
	;
