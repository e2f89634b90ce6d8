package org.solmerio.engine.controlflowgraph.heuristics.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.heuristics.DefUseHeuristicUtils;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;

/**
 * Def-use heuristic for C-like languages: declarations "Type name [= value]",
 * assignments, compound assignments and increments. Reads are the variables
 * declared so far that a statement mentions, not as a called function or a
 * member.
 */
public class CLikeDefUseHeuristicBase implements IDefUseHeuristic {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The assignment operator. */
	public static final ETokenType ASSIGNMENT_OPERATOR = ETokenType.EQ;

	/** Assignments that also read their target. */
	private static final Set<ETokenType> COMPOUND_ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ,
			ETokenType.OREQ, ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ);

	/** Keywords that start a statement that is no declaration. */
	private static final Set<ETokenType> NON_DECLARATION_KEYWORDS = EnumSet.of(ETokenType.RETURN, ETokenType.THROW,
			ETokenType.DELETE, ETokenType.NEW, ETokenType.GOTO, ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.CASE,
			ETokenType.DEFAULT);

	/** Tokens that may stand between the type and the name of a declaration. */
	private static final Set<ETokenType> TYPE_PUNCTUATION = EnumSet.of(ETokenType.MULT, ETokenType.AND,
			ETokenType.ANDAND, ETokenType.SCOPE, ETokenType.LT, ETokenType.GT, ETokenType.COMMA, ETokenType.LBRACK,
			ETokenType.RBRACK);

	/** Tokens that may stand right before the name of a declaration. */
	private static final Set<ETokenType> BEFORE_NAME = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.MULT,
			ETokenType.AND, ETokenType.ANDAND, ETokenType.GT, ETokenType.RBRACK);

	/** The nesting of declarators, template arguments included. */
	private static final List<ETokenType> DECLARATOR_OPENING_TYPES = List.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** The closing types of {@link #DECLARATOR_OPENING_TYPES}. */
	private static final List<ETokenType> DECLARATOR_CLOSING_TYPES = List.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.GT);

	/** Names of the variables declared so far. */
	private final Set<String> knownVariables = new HashSet<>();

	@Override
	public boolean isKnownVariableName(String name) {
		return knownVariables.contains(name);
	}

	@Override
	public VariableReadWriteInfo parseParameters(List<IToken> parameterTokens, ShallowEntity methodEntity) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		TokenStreamParser parser = new TokenStreamParser(parameterTokens);
		while (parser.currentType() != null) {
			int start = parser.getCurrentIndex();
			DefUseHeuristicUtils.skipToNextComma(parser);
			List<IToken> parameter = withoutDefaultValue(parameterTokens.subList(start, parser.getCurrentIndex()));
			if (TokenStreamUtils.endsWith(parameter, ETokenType.COMMA)) {
				parameter = parameter.subList(0, parameter.size() - 1);
			}
			String name = getDeclaredName(parameter);
			if (name != null) {
				declare(name, info);
			} else if (!parameter.isEmpty() && !TokenStreamUtils.startsWith(parameter, ETokenType.VOID)) {
				// unnamed or unparsable parameter
				LOGGER.debug(DefUseHeuristicUtils.createParameterListParsingErrorMessage(start, parser,
						TokenStreamTextUtils.concatTokenTexts(parameter, " "), methodEntity));
			}
		}
		return info;
	}

	@Override
	public VariableReadWriteInfo parseStatement(List<IToken> tokens) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		tokens = DefUseHeuristicUtils.cloneWithoutParenthesesAroundAssignedVar(tokens);
		if (TokenStreamUtils.endsWith(tokens, ETokenType.SEMICOLON)) {
			tokens = tokens.subList(0, tokens.size() - 1);
		}
		if (TokenStreamUtils.startsWith(tokens, ETokenType.IDENTIFIER, ETokenType.COLON)) {
			// a jump label
			tokens = tokens.subList(2, tokens.size());
		}
		List<List<IToken>> declarators = splitTopLevel(tokens, ETokenType.COMMA);
		if (getDeclaredName(withoutDefaultValue(declarators.get(0))) != null) {
			for (int i = 0; i < declarators.size(); i++) {
				List<IToken> declarator = declarators.get(i);
				List<IToken> target = withoutDefaultValue(declarator);
				String name = i == 0 ? getDeclaredName(target) : getLastIdentifier(target);
				addReads(declarator.subList(target.size(), declarator.size()), info);
				if (name != null) {
					declare(name, info);
				}
			}
			return info;
		}
		return parseExpression(tokens);
	}

	@Override
	public VariableReadWriteInfo parseExpression(List<IToken> tokens) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		int assignment = TokenStreamUtils.findFirstTopLevel(tokens, assignmentOperators(),
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		if (assignment == -1) {
			addReads(tokens, info);
			addIncrements(tokens, info);
			return info;
		}
		List<IToken> left = tokens.subList(0, assignment);
		String target = DefUseHeuristicUtils.extractSingleTokenText(left, ETokenClass.IDENTIFIER);
		if (target != null && !TokenStreamUtils.startsWith(left, ETokenType.MULT)) {
			info.getWrites().add(target);
			if (COMPOUND_ASSIGNMENT_OPERATORS.contains(tokens.get(assignment).getType())) {
				addReads(left, info);
			}
		} else {
			// writes through a pointer, a member or an array element read the base
			addReads(left, info);
		}
		addIncrements(left, info);
		addReads(tokens.subList(assignment + 1, tokens.size()), info);
		addIncrements(tokens.subList(assignment + 1, tokens.size()), info);
		return info;
	}

	/** Records the variable as declared (and written, as parameters and initialized variables are). */
	private void declare(String name, VariableReadWriteInfo info) {
		knownVariables.add(name);
		info.getDeclarations().add(name);
		info.getWrites().add(name);
	}

	/** Adds the known variables that the tokens mention, except called functions and members. */
	private void addReads(List<IToken> tokens, VariableReadWriteInfo info) {
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || !isKnownVariableName(token.getText())) {
				continue;
			}
			boolean isCall = i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.LPAREN;
			boolean isMember = i > 0 && (tokens.get(i - 1).getType() == ETokenType.DOT
					|| tokens.get(i - 1).getType() == ETokenType.POINTERTO);
			if (!isCall && !isMember) {
				info.getReads().add(token.getText());
			}
		}
	}

	/** Adds variables next to ++ or -- as written. */
	private static void addIncrements(List<IToken> tokens, VariableReadWriteInfo info) {
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.PLUSPLUS && type != ETokenType.MINUSMINUS) {
				continue;
			}
			for (int neighbor : new int[] { i - 1, i + 1 }) {
				if (neighbor >= 0 && neighbor < tokens.size()
						&& tokens.get(neighbor).getType() == ETokenType.IDENTIFIER) {
					info.getWrites().add(tokens.get(neighbor).getText());
				}
			}
		}
	}

	/**
	 * Returns the name declared by "Type name" (with array brackets), or null if
	 * the tokens are no declaration.
	 */
	private static String getDeclaredName(List<IToken> tokens) {
		if (TokenStreamUtils.endsWith(tokens, ETokenType.RBRACK)) {
			int bracket = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LBRACK);
			if (bracket > 1) {
				tokens = tokens.subList(0, bracket);
			}
		}
		if (tokens.size() < 2 || tokens.get(tokens.size() - 1).getType() != ETokenType.IDENTIFIER
				|| NON_DECLARATION_KEYWORDS.contains(tokens.get(0).getType())) {
			return null;
		}
		IToken beforeName = tokens.get(tokens.size() - 2);
		if (!BEFORE_NAME.contains(beforeName.getType()) && beforeName.getType().getTokenClass() != ETokenClass.KEYWORD
				|| TokenStreamUtils.count(tokens, ETokenType.LT) != TokenStreamUtils.count(tokens, ETokenType.GT)) {
			return null;
		}
		for (IToken token : tokens.subList(0, tokens.size() - 1)) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass != ETokenClass.IDENTIFIER && tokenClass != ETokenClass.KEYWORD
					&& !TYPE_PUNCTUATION.contains(token.getType())) {
				return null;
			}
		}
		ETokenType first = tokens.get(0).getType();
		if (first.getTokenClass() != ETokenClass.IDENTIFIER && first.getTokenClass() != ETokenClass.KEYWORD) {
			return null;
		}
		return tokens.get(tokens.size() - 1).getText();
	}

	/** Returns the text of the last identifier before any array brackets, or null. */
	private static String getLastIdentifier(List<IToken> tokens) {
		int bracket = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LBRACK);
		int end = bracket == -1 ? tokens.size() : bracket;
		for (int i = end - 1; i >= 0; i--) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER) {
				return tokens.get(i).getText();
			}
		}
		return null;
	}

	/** Returns the tokens before a top-level assignment operator, or all. */
	private static List<IToken> withoutDefaultValue(List<IToken> tokens) {
		int assignment = TokenStreamUtils.findFirstTopLevel(tokens, EnumSet.of(ASSIGNMENT_OPERATOR),
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		if (assignment == -1) {
			return tokens;
		}
		return tokens.subList(0, assignment);
	}

	/** Splits the tokens at the top-level separators. */
	private static List<List<IToken>> splitTopLevel(List<IToken> tokens, ETokenType separator) {
		List<List<IToken>> result = new ArrayList<>();
		int start = 0;
		while (true) {
			int index = TokenStreamUtils.findFirstTopLevel(tokens, start, EnumSet.of(separator),
					DECLARATOR_OPENING_TYPES, DECLARATOR_CLOSING_TYPES);
			if (index == -1) {
				result.add(tokens.subList(start, tokens.size()));
				return result;
			}
			result.add(tokens.subList(start, index));
			start = index + 1;
		}
	}

	/** Returns the plain and the compound assignment operators. */
	private static Set<ETokenType> assignmentOperators() {
		Set<ETokenType> result = EnumSet.of(ASSIGNMENT_OPERATOR);
		result.addAll(COMPOUND_ASSIGNMENT_OPERATORS);
		return result;
	}
}
