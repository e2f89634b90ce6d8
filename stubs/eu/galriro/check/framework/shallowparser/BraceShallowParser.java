// Stand-in for the check framework's shallow parsers (maker's engine, not served): entity trees of C-like code from braces.
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds shallow entity trees for C-like languages from braces and semicolons: types, methods, attributes,
 * statements and meta entities (package, imports, preprocessor directives). Entities that lack their closing brace
 * are marked incomplete.
 */
/* package */ class BraceShallowParser implements IShallowParser {

	/** Keywords that open a type, compared as lower case text. */
	private static final Set<String> TYPE_KEYWORDS = Set.of("class", "struct", "interface", "enum", "union",
			"namespace", "protocol", "extension", "object", "trait", "record");

	/** Statements with a parenthesized head. */
	private static final Set<String> CONDITION_STATEMENTS = Set.of("if", "for", "while", "switch", "catch",
			"foreach", "lock", "synchronized", "fixed", "using");

	/** Statements without head. */
	private static final Set<String> BLOCK_STATEMENTS = Set.of("else", "do", "try", "finally");

	/** Keywords of statements that leave the normal flow. */
	private static final Set<ETokenType> JUMPS = EnumSet.of(ETokenType.RETURN, ETokenType.BREAK, ETokenType.CONTINUE,
			ETokenType.THROW, ETokenType.GOTO, ETokenType.YIELD);

	/** Tokens after which a line break does not end a statement. */
	private static final Set<ETokenClass> CONTINUING_CLASSES = EnumSet.of(ETokenClass.OPERATOR);

	/** Languages whose statements may end at a line break. */
	private static final Set<ELanguage> LINE_TERMINATED = EnumSet.of(ELanguage.JAVASCRIPT, ELanguage.SWIFT,
			ELanguage.KOTLIN, ELanguage.GROOVY, ELanguage.GO, ELanguage.DART);

	private final ELanguage language;

	private List<IToken> tokens;

	private int position;

	/** Constructor. */
	BraceShallowParser(ELanguage language) {
		this.language = language;
	}

	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws ShallowParserException {
		this.tokens = tokens;
		this.position = 0;
		List<ShallowEntity> result = new ArrayList<>();
		while (position < tokens.size()) {
			if (is(position, ETokenType.RBRACE) || isText(position, "@end")) {
				// closing without opening: not part of any entity
				position++;
				continue;
			}
			parseSequence(null, false, result);
		}
		for (ShallowEntity entity : result) {
			entity.setTopLevelEntities(result);
		}
		return result;
	}

	/** Parses entities until a closing brace (not consumed), an Objective-C "@end" or the end of the tokens. */
	private void parseSequence(ShallowEntity parent, boolean inMethod, List<ShallowEntity> topLevel) {
		while (position < tokens.size()) {
			IToken token = tokens.get(position);
			if (token.getType() == ETokenType.RBRACE || isText(position, "@end")) {
				return;
			}
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				position++;
				continue;
			}
			ShallowEntity entity = parseEntity(parent, inMethod);
			if (parent == null) {
				topLevel.add(entity);
			} else {
				parent.addChild(entity);
			}
		}
	}

	private ShallowEntity parseEntity(ShallowEntity parent, boolean inMethod) {
		int start = position;
		IToken token = tokens.get(start);
		ETokenType type = token.getType();
		String text = token.getText().toLowerCase(Locale.ROOT);
		if (type == ETokenType.PREPROCESSOR_INCLUDE || type == ETokenType.PREPROCESSOR_DIRECTIVE) {
			position++;
			return finish(new ShallowEntity(EShallowEntityType.META,
					type == ETokenType.PREPROCESSOR_INCLUDE ? "include" : "preprocessor directive", null, tokens,
					start));
		}
		if (type == ETokenType.SEMICOLON) {
			position++;
			return finish(new ShallowEntity(EShallowEntityType.STATEMENT, "empty statement", null, tokens, start));
		}
		if (type == ETokenType.LBRACE) {
			ShallowEntity block = new ShallowEntity(EShallowEntityType.STATEMENT, "anonymous block", null, tokens,
					start);
			return parseBlock(block, position, true);
		}
		if (type == ETokenType.ANNOTATION && (text.equals("@interface") || text.equals("@implementation")
				|| text.equals("@protocol")) && !inMethod) {
			return parseObjectiveCType(start, text);
		}
		if (inMethod && (BLOCK_STATEMENTS.contains(text)
				|| CONDITION_STATEMENTS.contains(text) && is(start + 1, ETokenType.LPAREN))) {
			return parseControlStatement(start, text);
		}
		if (inMethod && (type == ETokenType.CASE || type == ETokenType.DEFAULT) && !is(start + 1, ETokenType.LPAREN)) {
			int colon = findTopLevel(start, ETokenType.COLON);
			if (colon >= 0) {
				position = colon + 1;
				return finish(new ShallowEntity(EShallowEntityType.STATEMENT, text, null, tokens, start));
			}
		}
		if (!inMethod && (type == ETokenType.PUBLIC || type == ETokenType.PRIVATE || type == ETokenType.PROTECTED)
				&& is(start + 1, ETokenType.COLON)) {
			position = start + 2;
			return finish(new ShallowEntity(EShallowEntityType.META, "visibility", text, tokens, start));
		}
		if (!inMethod && (type == ETokenType.MINUS || type == ETokenType.PLUS)
				&& (language == ELanguage.OBJECTIVE_C || language == ELanguage.OBJECTIVE_CPP)) {
			return parseObjectiveCMethod(start);
		}
		return parseGeneric(parent, inMethod, start);
	}

	/** Parses a statement, declaration or definition that ends at a semicolon or a block. */
	private ShallowEntity parseGeneric(ShallowEntity parent, boolean inMethod, int start) {
		int depth = 0;
		int firstTopParen = -1;
		int topEquals = -1;
		boolean arrow = false;
		int i = start;
		int blockStart = -1;
		int end = -1;
		for (; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				// the arguments of a member's annotation are no parameter list
				if (depth == 0 && type == ETokenType.LPAREN && firstTopParen < 0 && topEquals < 0
						&& (inMethod || !is(i - 1, ETokenType.ANNOTATION))) {
					firstTopParen = i;
				}
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				depth = Math.max(0, depth - 1);
			} else if (type == ETokenType.LBRACE && (depth > 0 || topEquals >= 0 || arrow
					|| isExpressionBrace(start, i, inMethod))) {
				int close = findClosingBrace(i);
				if (close < 0) {
					i = tokens.size();
					break;
				}
				i = close;
			} else if (depth == 0) {
				if (type == ETokenType.SEMICOLON) {
					end = i + 1;
					break;
				}
				if (type == ETokenType.LBRACE) {
					blockStart = i;
					break;
				}
				if (type == ETokenType.RBRACE || isText(i, "@end")) {
					end = i;
					break;
				}
				if (type == ETokenType.EQ && topEquals < 0) {
					topEquals = i;
				}
				if (type == ETokenType.DOUBLE_ARROW || (type == ETokenType.POINTERTO && language == ELanguage.JAVA)) {
					arrow = true;
				}
				if (endsAtLineBreak(i)) {
					end = i + 1;
					break;
				}
			}
		}
		boolean incomplete = false;
		if (blockStart < 0 && end < 0) {
			end = tokens.size();
			incomplete = depth > 0 || !LINE_TERMINATED.contains(language);
		}
		int headerEnd = blockStart >= 0 ? blockStart : end;
		ShallowEntity entity = createEntity(parent, inMethod, start, headerEnd, firstTopParen, topEquals,
				blockStart >= 0);
		if (blockStart >= 0) {
			boolean childrenInMethod = inMethod || entity.getType() == EShallowEntityType.METHOD
					|| entity.getType() == EShallowEntityType.ATTRIBUTE;
			return parseBlock(entity, blockStart, childrenInMethod);
		}
		position = end;
		if (incomplete) {
			entity.setIncomplete();
		}
		return finish(entity);
	}

	/** Whether a brace at the given index belongs to an expression (e.g. an anonymous class or initializer). */
	private boolean isExpressionBrace(int start, int braceIndex, boolean inMethod) {
		if (!inMethod || braceIndex == start) {
			return false;
		}
		for (int i = start; i < braceIndex; i++) {
			if (tokens.get(i).getType() == ETokenType.NEW) {
				return true;
			}
		}
		return false;
	}

	/** Whether a statement ends after the token at the given index because a line break follows. */
	private boolean endsAtLineBreak(int index) {
		if (!LINE_TERMINATED.contains(language) || index + 1 >= tokens.size()) {
			return false;
		}
		IToken current = tokens.get(index);
		IToken next = tokens.get(index + 1);
		if (next.getLineNumber() <= current.getLineNumber()) {
			return false;
		}
		ETokenType nextType = next.getType();
		if (nextType == ETokenType.DOT || nextType == ETokenType.LBRACE || nextType == ETokenType.QUESTION
				|| nextType == ETokenType.COLON || nextType == ETokenType.SAFECALL_OPERATOR
				|| next.getType().getTokenClass() == ETokenClass.OPERATOR) {
			return false;
		}
		return !CONTINUING_CLASSES.contains(current.getType().getTokenClass())
				&& current.getType() != ETokenType.COMMA && current.getType() != ETokenType.LPAREN
				&& current.getType().getTokenClass() != ETokenClass.KEYWORD;
	}

	/** Creates the entity for the header tokens from start to headerEnd (exclusive). */
	private ShallowEntity createEntity(ShallowEntity parent, boolean inMethod, int start, int headerEnd,
			int firstTopParen, int topEquals, boolean hasBlock) {
		int typeKeyword = findTypeKeyword(start, headerEnd, firstTopParen, topEquals);
		IToken first = tokens.get(start);
		String firstText = first.getText().toLowerCase(Locale.ROOT);
		if (typeKeyword >= 0 && hasBlock) {
			String keyword = tokens.get(typeKeyword).getText().toLowerCase(Locale.ROOT);
			String name = nextIdentifier(typeKeyword + 1, headerEnd);
			if (keyword.equals("namespace")) {
				return new ShallowEntity(EShallowEntityType.META, "namespace", name, tokens, start);
			}
			return new ShallowEntity(EShallowEntityType.TYPE, keyword, name, tokens, start);
		}
		if (inMethod) {
			if (JUMPS.contains(first.getType())) {
				return new ShallowEntity(EShallowEntityType.STATEMENT, firstText, null, tokens, start);
			}
			if (hasBlock && first.getType() == ETokenType.FUNCTION) {
				return new ShallowEntity(EShallowEntityType.METHOD, "named function",
						nextIdentifier(start + 1, headerEnd), tokens, start);
			}
			if (hasBlock) {
				return new ShallowEntity(EShallowEntityType.STATEMENT, "block", null, tokens, start);
			}
			String variable = localVariableName(start, topEquals >= 0 ? topEquals : headerEnd);
			if (variable != null) {
				return new ShallowEntity(EShallowEntityType.STATEMENT, "local variable", variable, tokens, start);
			}
			return new ShallowEntity(EShallowEntityType.STATEMENT, "simple statement", null, tokens, start);
		}
		if (first.getType() == ETokenType.PACKAGE && !hasBlock) {
			return new ShallowEntity(EShallowEntityType.META, "package", joinTexts(start + 1, headerEnd), tokens,
					start);
		}
		if (first.getType() == ETokenType.IMPORT || first.getType() == ETokenType.USING
				|| first.getType() == ETokenType.IMPORTS) {
			return new ShallowEntity(EShallowEntityType.META, firstText, joinTexts(start + 1, headerEnd), tokens,
					start);
		}
		if (first.getType() == ETokenType.TYPEDEF) {
			return new ShallowEntity(EShallowEntityType.META, "typedef", lastIdentifier(start, headerEnd), tokens,
					start);
		}
		if (typeKeyword >= 0 && headerEnd - start <= 3) {
			return new ShallowEntity(EShallowEntityType.META, "forward declaration",
					nextIdentifier(typeKeyword + 1, headerEnd), tokens, start);
		}
		boolean inType = parent != null && parent.getType() == EShallowEntityType.TYPE;
		if (firstTopParen >= 0) {
			String name = methodName(start, firstTopParen);
			String subtype = inType ? "method" : "function";
			String typeName = parent == null ? null : parent.getName();
			String simpleName = name == null ? null : name.substring(name.lastIndexOf(':') + 1);
			if (name != null && (name.equals(typeName) || isQualifiedConstructor(name))) {
				subtype = "constructor";
			} else if (simpleName != null && simpleName.startsWith("~")) {
				subtype = "destructor";
			}
			if (!hasBlock && !subtype.equals("constructor")) {
				subtype += " declaration";
			}
			return new ShallowEntity(EShallowEntityType.METHOD, subtype, name, tokens, start);
		}
		if (hasBlock && first.getType() == ETokenType.STATIC && headerEnd == start + 1) {
			return new ShallowEntity(EShallowEntityType.METHOD, "static initializer", null, tokens, start);
		}
		String name = lastIdentifier(start, topEquals >= 0 ? topEquals : headerEnd);
		if (hasBlock) {
			return new ShallowEntity(EShallowEntityType.ATTRIBUTE, "property", name, tokens, start);
		}
		return new ShallowEntity(EShallowEntityType.ATTRIBUTE, inType ? "attribute" : "global variable", name,
				tokens, start);
	}

	/** Parses the block opening at the given brace as the body of the entity. */
	private ShallowEntity parseBlock(ShallowEntity entity, int brace, boolean inMethod) {
		position = brace + 1;
		parseSequence(entity, inMethod, null);
		if (position < tokens.size() && is(position, ETokenType.RBRACE)) {
			position++;
			if (entity.getType() == EShallowEntityType.TYPE) {
				// C-like type definitions may declare variables and end with a semicolon
				int semicolon = findTopLevel(position, ETokenType.SEMICOLON);
				if (semicolon >= 0 && semicolon - position <= 3 && !containsBrace(position, semicolon)) {
					position = semicolon + 1;
				}
			}
		} else {
			entity.setIncomplete();
		}
		return finish(entity);
	}

	/** Parses a control statement such as if, for, else or try. */
	private ShallowEntity parseControlStatement(int start, String keyword) {
		String subtype = keyword;
		position = start + 1;
		if (keyword.equals("else") && isText(position, "if")) {
			subtype = "else if";
			position++;
		}
		if (is(position, ETokenType.LPAREN)) {
			int close = findClosing(position, ETokenType.LPAREN, ETokenType.RPAREN);
			position = close < 0 ? tokens.size() : close + 1;
		}
		ShallowEntity statement = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, start);
		if (position >= tokens.size()) {
			statement.setIncomplete();
			return finish(statement);
		}
		if (is(position, ETokenType.LBRACE)) {
			return parseBlock(statement, position, true);
		}
		if (is(position, ETokenType.SEMICOLON)) {
			position++;
			return finish(statement);
		}
		while (position < tokens.size()
				&& tokens.get(position).getType().getTokenClass() == ETokenClass.COMMENT) {
			position++;
		}
		if (position < tokens.size() && !is(position, ETokenType.RBRACE)) {
			statement.addChild(parseEntity(statement, true));
		}
		return finish(statement);
	}

	/** Parses an Objective-C interface, implementation or protocol up to its "@end". */
	private ShallowEntity parseObjectiveCType(int start, String keyword) {
		String name = nextIdentifier(start + 1, tokens.size());
		ShallowEntity type = new ShallowEntity(EShallowEntityType.TYPE, keyword.substring(1), name, tokens, start);
		int line = tokens.get(start).getLineNumber();
		position = start + 1;
		while (position < tokens.size() && tokens.get(position).getLineNumber() == line
				&& !is(position, ETokenType.LBRACE)) {
			position++;
		}
		if (is(position, ETokenType.LBRACE)) {
			int close = findClosingBrace(position);
			position = close < 0 ? tokens.size() : close + 1;
		}
		parseSequence(type, false, null);
		if (isText(position, "@end")) {
			position++;
		} else {
			type.setIncomplete();
		}
		return finish(type);
	}

	/** Parses an Objective-C method declaration or definition starting with '-' or '+'. */
	private ShallowEntity parseObjectiveCMethod(int start) {
		int i = start + 1;
		if (is(i, ETokenType.LPAREN)) {
			int close = findClosing(i, ETokenType.LPAREN, ETokenType.RPAREN);
			i = close < 0 ? tokens.size() : close + 1;
		}
		String name = nextIdentifier(i, tokens.size());
		while (i < tokens.size() && !is(i, ETokenType.SEMICOLON) && !is(i, ETokenType.LBRACE)) {
			i++;
		}
		if (is(i, ETokenType.LBRACE)) {
			ShallowEntity method = new ShallowEntity(EShallowEntityType.METHOD, "method", name, tokens, start);
			return parseBlock(method, i, true);
		}
		ShallowEntity declaration = new ShallowEntity(EShallowEntityType.METHOD, "method declaration", name, tokens,
				start);
		position = Math.min(i + 1, tokens.size());
		return finish(declaration);
	}

	private ShallowEntity finish(ShallowEntity entity) {
		entity.setEndTokenIndex(position);
		return entity;
	}

	/** Returns the index of the type keyword at nesting level 0 before any parenthesis or '=', or -1. */
	private int findTypeKeyword(int start, int end, int firstTopParen, int topEquals) {
		int limit = end;
		if (firstTopParen >= 0) {
			limit = Math.min(limit, firstTopParen);
		}
		if (topEquals >= 0) {
			limit = Math.min(limit, topEquals);
		}
		for (int i = start; i < limit; i++) {
			String text = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if ((TYPE_KEYWORDS.contains(text) || text.equals("@interface")) && !is(i - 1, ETokenType.DOT)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the name of a local variable declared by the tokens before the given end, or null. */
	private String localVariableName(int start, int end) {
		if (end - start < 2 || !is(end - 1, ETokenType.IDENTIFIER)) {
			return null;
		}
		ETokenType first = tokens.get(start).getType();
		if (first != ETokenType.IDENTIFIER && first != ETokenType.VAR && first != ETokenType.AUTO
				&& first != ETokenType.CONST && first != ETokenType.LET && first != ETokenType.FINAL
				&& first != ETokenType.STATIC) {
			return null;
		}
		for (int i = start; i < end; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.DOT || type == ETokenType.POINTERTO
					|| tokens.get(i).getType().getTokenClass() == ETokenClass.LITERAL) {
				return null;
			}
		}
		return tokens.get(end - 1).getText();
	}

	/** Returns the method name: the identifiers (with scope operators) directly before the parenthesis. */
	private String methodName(int start, int paren) {
		int i = paren - 1;
		if (i >= start && tokens.get(i).getType().getTokenClass() == ETokenClass.OPERATOR) {
			int operatorKeyword = i;
			while (operatorKeyword >= start && tokens.get(operatorKeyword).getType() != ETokenType.OPERATOR) {
				operatorKeyword--;
			}
			if (operatorKeyword >= start) {
				return "operator" + joinTexts(operatorKeyword + 1, paren);
			}
		}
		if (i < start || !is(i, ETokenType.IDENTIFIER)
				&& !(tokens.get(i).getType().getTokenClass() == ETokenClass.KEYWORD && !is(i, ETokenType.FUNCTION))) {
			return null;
		}
		String name = tokens.get(i).getText();
		i--;
		if (is(i, ETokenType.COMP)) {
			name = "~" + name;
			i--;
		}
		while (is(i, ETokenType.SCOPE) && is(i - 1, ETokenType.IDENTIFIER) && i - 1 >= start) {
			name = tokens.get(i - 1).getText() + "::" + name;
			i -= 2;
		}
		return name;
	}

	/** Whether the name has the form A::A (an out-of-class constructor). */
	private static boolean isQualifiedConstructor(String name) {
		String[] parts = name.split("::");
		return parts.length >= 2 && parts[parts.length - 1].equals(parts[parts.length - 2]);
	}

	private String nextIdentifier(int from, int end) {
		for (int i = from; i < end && i < tokens.size(); i++) {
			if (is(i, ETokenType.IDENTIFIER)) {
				return tokens.get(i).getText();
			}
			if (is(i, ETokenType.LBRACE) || is(i, ETokenType.SEMICOLON)) {
				return null;
			}
		}
		return null;
	}

	private String lastIdentifier(int start, int end) {
		int depth = 0;
		String result = null;
		for (int i = start; i < end; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LBRACK || type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RBRACK || type == ETokenType.RPAREN) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.COMMA || type == ETokenType.COLON && result != null
					&& language != ELanguage.CPP)) {
				break;
			} else if (depth == 0 && type == ETokenType.IDENTIFIER) {
				result = tokens.get(i).getText();
			}
		}
		return result;
	}

	private String joinTexts(int start, int end) {
		StringBuilder builder = new StringBuilder();
		for (int i = start; i < end; i++) {
			if (!is(i, ETokenType.SEMICOLON)) {
				builder.append(tokens.get(i).getText());
			}
		}
		return builder.toString();
	}

	private int findTopLevel(int from, ETokenType type) {
		int depth = 0;
		for (int i = from; i < tokens.size(); i++) {
			ETokenType current = tokens.get(i).getType();
			if (current == ETokenType.LPAREN || current == ETokenType.LBRACK || current == ETokenType.LBRACE) {
				depth++;
			} else if (current == ETokenType.RPAREN || current == ETokenType.RBRACK || current == ETokenType.RBRACE) {
				if (depth == 0) {
					return -1;
				}
				depth--;
			} else if (depth == 0 && current == type) {
				return i;
			}
		}
		return -1;
	}

	private boolean containsBrace(int from, int to) {
		for (int i = from; i < to; i++) {
			if (is(i, ETokenType.LBRACE) || is(i, ETokenType.RBRACE)) {
				return true;
			}
		}
		return false;
	}

	private int findClosingBrace(int open) {
		return findClosing(open, ETokenType.LBRACE, ETokenType.RBRACE);
	}

	private int findClosing(int open, ETokenType opening, ETokenType closing) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == opening) {
				depth++;
			} else if (type == closing) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	private boolean is(int index, ETokenType type) {
		return index >= 0 && index < tokens.size() && tokens.get(index).getType() == type;
	}

	private boolean isText(int index, String text) {
		return index >= 0 && index < tokens.size() && tokens.get(index).getText().equals(text);
	}
}
