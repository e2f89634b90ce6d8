// Stand-in for the check framework's token types (the maker's language engine is not served).
package eu.galriro.check.framework.scanner;

/** The types of tokens the scanner produces, each with its token class. */
public enum ETokenType {

	// keyword
	ABSTRACT(ETokenClass.KEYWORD),
	AMDP(ETokenClass.KEYWORD),
	AUTO(ETokenClass.KEYWORD),
	BREAK(ETokenClass.KEYWORD),
	CASE(ETokenClass.KEYWORD),
	CATCH(ETokenClass.KEYWORD),
	CLASS(ETokenClass.KEYWORD),
	CONST(ETokenClass.KEYWORD),
	CONSTEXPR(ETokenClass.KEYWORD),
	CONTINUE(ETokenClass.KEYWORD),
	DEFAULT(ETokenClass.KEYWORD),
	DELETE(ETokenClass.KEYWORD),
	DO(ETokenClass.KEYWORD),
	ELSE(ETokenClass.KEYWORD),
	END(ETokenClass.KEYWORD),
	ENDMETHOD(ETokenClass.KEYWORD),
	ENUM(ETokenClass.KEYWORD),
	EXPORT(ETokenClass.KEYWORD),
	EXTERN(ETokenClass.KEYWORD),
	FINAL(ETokenClass.KEYWORD),
	FINALLY(ETokenClass.KEYWORD),
	FOR(ETokenClass.KEYWORD),
	FROM(ETokenClass.KEYWORD),
	FUNCTION(ETokenClass.KEYWORD),
	GET(ETokenClass.KEYWORD),
	GOTO(ETokenClass.KEYWORD),
	IF(ETokenClass.KEYWORD),
	IMPLEMENTS(ETokenClass.KEYWORD),
	IMPORT(ETokenClass.KEYWORD),
	IMPORTS(ETokenClass.KEYWORD),
	INLINE(ETokenClass.KEYWORD),
	INSTANCEOF(ETokenClass.KEYWORD),
	INTERFACE(ETokenClass.KEYWORD),
	IS(ETokenClass.KEYWORD),
	LET(ETokenClass.KEYWORD),
	MATCH(ETokenClass.KEYWORD),
	METHOD(ETokenClass.KEYWORD),
	NAMESPACE(ETokenClass.KEYWORD),
	NEW(ETokenClass.KEYWORD),
	NOT(ETokenClass.KEYWORD),
	OPERATOR(ETokenClass.KEYWORD),
	PACKAGE(ETokenClass.KEYWORD),
	PRIVATE(ETokenClass.KEYWORD),
	PROCEDURE(ETokenClass.KEYWORD),
	PROTECTED(ETokenClass.KEYWORD),
	PUBLIC(ETokenClass.KEYWORD),
	RETURN(ETokenClass.KEYWORD),
	SELF(ETokenClass.KEYWORD),
	STATIC(ETokenClass.KEYWORD),
	STATIC_ASSERT(ETokenClass.KEYWORD),
	STRUCT(ETokenClass.KEYWORD),
	SUPER(ETokenClass.KEYWORD),
	SWITCH(ETokenClass.KEYWORD),
	TEMPLATE(ETokenClass.KEYWORD),
	THIS(ETokenClass.KEYWORD),
	THROW(ETokenClass.KEYWORD),
	TRY(ETokenClass.KEYWORD),
	TYPEDEF(ETokenClass.KEYWORD),
	TYPENAME(ETokenClass.KEYWORD),
	UNION(ETokenClass.KEYWORD),
	UNSAFE(ETokenClass.KEYWORD),
	USE(ETokenClass.KEYWORD),
	USING(ETokenClass.KEYWORD),
	VAR(ETokenClass.KEYWORD),
	VIRTUAL(ETokenClass.KEYWORD),
	VOID(ETokenClass.KEYWORD),
	VOLATILE(ETokenClass.KEYWORD),
	WHILE(ETokenClass.KEYWORD),
	WITH(ETokenClass.KEYWORD),
	YIELD(ETokenClass.KEYWORD),
	NULL(ETokenClass.KEYWORD),
	NULLPTR(ETokenClass.KEYWORD),
	DEF(ETokenClass.KEYWORD),
	DIVISION(ETokenClass.KEYWORD),
	BEGIN(ETokenClass.KEYWORD),
	EXTENDS(ETokenClass.KEYWORD),
	SUB(ETokenClass.KEYWORD),
	ENDCLASS(ETokenClass.KEYWORD),

	// literal
	INTEGER_LITERAL(ETokenClass.LITERAL),
	FLOATING_POINT_LITERAL(ETokenClass.LITERAL),
	STRING_LITERAL(ETokenClass.LITERAL),
	CHARACTER_LITERAL(ETokenClass.LITERAL),
	BOOLEAN_LITERAL(ETokenClass.LITERAL),
	NULL_LITERAL(ETokenClass.LITERAL),

	// identifier
	IDENTIFIER(ETokenClass.IDENTIFIER),

	// operator
	AND(ETokenClass.OPERATOR),
	ANDAND(ETokenClass.OPERATOR),
	ANDEQ(ETokenClass.OPERATOR),
	DIV(ETokenClass.OPERATOR),
	DIVEQ(ETokenClass.OPERATOR),
	DOT(ETokenClass.OPERATOR),
	DOUBLE_ARROW(ETokenClass.OPERATOR),
	EQ(ETokenClass.OPERATOR),
	EQEQ(ETokenClass.OPERATOR),
	GT(ETokenClass.OPERATOR),
	GTEQ(ETokenClass.OPERATOR),
	LT(ETokenClass.OPERATOR),
	LTEQ(ETokenClass.OPERATOR),
	LSHIFT(ETokenClass.OPERATOR),
	LSHIFTEQ(ETokenClass.OPERATOR),
	RSHIFT(ETokenClass.OPERATOR),
	RSHIFTEQ(ETokenClass.OPERATOR),
	MINUS(ETokenClass.OPERATOR),
	MINUSEQ(ETokenClass.OPERATOR),
	MINUSMINUS(ETokenClass.OPERATOR),
	MOD(ETokenClass.OPERATOR),
	MODEQ(ETokenClass.OPERATOR),
	MULT(ETokenClass.OPERATOR),
	MULTEQ(ETokenClass.OPERATOR),
	NOTEQ(ETokenClass.OPERATOR),
	OR(ETokenClass.OPERATOR),
	OREQ(ETokenClass.OPERATOR),
	OROR(ETokenClass.OPERATOR),
	PLUS(ETokenClass.OPERATOR),
	PLUSEQ(ETokenClass.OPERATOR),
	PLUSPLUS(ETokenClass.OPERATOR),
	POINTERTO(ETokenClass.OPERATOR),
	POWEREQ(ETokenClass.OPERATOR),
	QUESTION(ETokenClass.OPERATOR),
	SAFECALL_OPERATOR(ETokenClass.OPERATOR),
	SCOPE(ETokenClass.OPERATOR),
	XOR(ETokenClass.OPERATOR),
	XOREQ(ETokenClass.OPERATOR),
	COMP(ETokenClass.OPERATOR),
	ARROW(ETokenClass.OPERATOR),
	AT_OPERATOR(ETokenClass.OPERATOR),

	// delimiter
	LPAREN(ETokenClass.DELIMITER),
	RPAREN(ETokenClass.DELIMITER),
	LBRACE(ETokenClass.DELIMITER),
	RBRACE(ETokenClass.DELIMITER),
	LBRACK(ETokenClass.DELIMITER),
	RBRACK(ETokenClass.DELIMITER),
	SEMICOLON(ETokenClass.DELIMITER),
	COMMA(ETokenClass.DELIMITER),
	COLON(ETokenClass.DELIMITER),

	// comment
	END_OF_LINE_COMMENT(ETokenClass.COMMENT),
	TRADITIONAL_COMMENT(ETokenClass.COMMENT),
	DOCUMENTATION_COMMENT(ETokenClass.COMMENT),
	HASH_COMMENT(ETokenClass.COMMENT),
	LINE_COMMENT(ETokenClass.COMMENT),

	// special
	PREPROCESSOR_INCLUDE(ETokenClass.SPECIAL),
	PREPROCESSOR_DIRECTIVE(ETokenClass.SPECIAL),
	ANNOTATION(ETokenClass.SPECIAL),
	JSX(ETokenClass.SPECIAL),

	// whitespace
	EOL(ETokenClass.WHITESPACE),

	// synthetic
	SENTINEL(ETokenClass.SYNTHETIC),

	// error
	ILLEGAL_CHARACTER(ETokenClass.ERROR),
	UNTERMINATED_STRING_LITERAL(ETokenClass.ERROR),
	UNTERMINATED_COMMENT(ETokenClass.ERROR);

	/** The coarse classes of token types. */
	public enum ETokenClass {
		/** Reserved words of a language. */
		KEYWORD,
		/** Names. */
		IDENTIFIER,
		/** Literal values. */
		LITERAL,
		/** Operators. */
		OPERATOR,
		/** Brackets and separators. */
		DELIMITER,
		/** Comments. */
		COMMENT,
		/** Preprocessor directives, annotations and embedded markup. */
		SPECIAL,
		/** Significant white space such as line ends. */
		WHITESPACE,
		/** Tokens that stand for no text. */
		SYNTHETIC,
		/** Text the scanner could not read. */
		ERROR
	}

	private final ETokenClass tokenClass;

	ETokenType(ETokenClass tokenClass) {
		this.tokenClass = tokenClass;
	}

	/** Returns the class of this token type. */
	public ETokenClass getTokenClass() {
		return tokenClass;
	}

	/** Whether this is a literal. */
	public boolean isLiteral() {
		return tokenClass == ETokenClass.LITERAL;
	}

	/** Whether the token stands for no text of the source. */
	public boolean isSynthetic() {
		return tokenClass == ETokenClass.SYNTHETIC;
	}

	/** Whether this marks a scanner error. */
	public boolean isError() {
		return tokenClass == ETokenClass.ERROR;
	}
}
