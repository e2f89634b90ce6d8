package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.SingleTokenPatternBase;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/** Utility class for data flow analysis tools. */
public class CDataflowUtils {

	/** Null value pattern. */
	private static final Pattern NULL_LITERAL_PATTERN = Pattern.compile("0[UL]*",
			Pattern.CASE_INSENSITIVE);

	/** Pattern of C++17 Structured Binding. */
	private static final TokenPattern STRUCTURED_BINDING_PATTERN = (TokenPattern) new TokenPattern()
			.repeated(
					new TokenPattern().alternative(ETokenType.CONST, ETokenType.VOLATILE))
			.group(0)
			.sequence(new TokenPattern().sequence(ETokenType.AUTO)
					.optional(ETokenType.AND)
					.optional(ETokenType.AND))
			.group(1)
			.sequence(ETokenType.LBRACK)// [
			.sequence(ETokenType.IDENTIFIER)
			.repeated(ETokenType.COMMA, ETokenType.IDENTIFIER)// ,
			.sequence(ETokenType.RBRACK);// ]

	/** Matcher for some form of null literals in the token stream. */
	public static final SingleTokenPatternBase NULL_MATCHER = new SingleTokenPatternBase() {

		@Override
		public boolean matchesToken(IToken token) {
			// Matches an integer zero with any mix of U/L suffixes (such as "0", "0UL" or "0lu"),
			// or any token whose text is "NULL" in any letter case.
			return (token.getType() == ETokenType.INTEGER_LITERAL
					&& NULL_LITERAL_PATTERN.matcher(token.getText()).matches())
					|| token.getText().equalsIgnoreCase("NULL");
		}

		@Override
		public String toString() {
			return "NULL";
		}
	};

	/**
	 * Token pattern matching NULL-values, either in parentheses or without.
	 */
	public static final TokenPattern NULL_VALUE_PATTERN = new TokenPattern().alternative(
			// Parenthesized NULL values, optionally cast into void pointers.
			new TokenPattern().sequence(ETokenType.LPAREN)
					.optional(ETokenType.LPAREN, ETokenType.VOID, ETokenType.MULT,
							ETokenType.RPAREN)
					.alternative(ETokenType.NULL_LITERAL, ETokenType.NULL,
							ETokenType.NULLPTR, NULL_MATCHER)
					.sequence(ETokenType.RPAREN),
			new TokenPattern().optional(ETokenType.LPAREN, ETokenType.VOID, ETokenType.MULT,
					ETokenType.RPAREN)
					.alternative(ETokenType.NULL_LITERAL, ETokenType.NULL,
							ETokenType.NULLPTR, NULL_MATCHER));

	/**
	 * Checks whether the given parameter, identified by its name, is a pointer or
	 * reference parameter of some function. Also checks if the pointer points to
	 * mutable data. We only report issues where the pointed-to data can be changed.
	 * <p>
	 * Two cases are possible:
	 * <ul>
	 * <li>first case: the variable is declared as a function parameter.</li>
	 * <li>second case: the variable is defined in the control flow but not
	 * explicitly as a parameter. We detect this via the definition position in the
	 * control flow graph and the variable name + type in the definition text.</li>
	 * </ul>
	 * 
	 * We cannot analyze static or global variables in the current implementation.
	 */
	public static boolean isPointerOrReferenceWithMutableValue(String variableName, ControlFlowGraph cfg) {
		// Variables not defined in this graph, such as statics or globals, are never reported.
		if (!cfg.getDefinedVariables().contains(variableName)) {
			return false;
		}

		// A matching parameter declaration takes precedence over any declaration found inside the
		// body.
		List<IToken> parameterDeclarationTokens = getParameterDeclarationTokensForVariable(variableName, cfg);
		if (!parameterDeclarationTokens.isEmpty()) {
			// first case
			return isMutablePointerOrReferenceType(parameterDeclarationTokens);
		}

		return isPointerOrReferenceVariableWithMutableValue(variableName, cfg);
	}

	/**
	 * Find token sequence that declares parameter from the method signature. For
	 * simplicity we only return the first declaration.
	 */
	private static List<IToken> getParameterDeclarationTokensForVariable(String variableName, ControlFlowGraph cfg) {
		// With no entities there is no signature to split, so the caller falls back to
		// declarations recorded in the graph.
		if (cfg.getEntities().isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// The first entity is taken as the method whose signature holds the parameters. The
		// language of the whole file selects C or C++ parsing.
		CppLanguageFeatureParser languageFeatureParser = CppLanguageFeatureParser
				.createParser(TokenStreamUtils.getLanguage(cfg.getEntities().get(0).getAllTokensOfFile()) == ELanguage.CPP);

		for (List<IToken> parameterDeclarationTokens : languageFeatureParser
				.getSplitParameterTokens(cfg.getEntities().get(0))) {
			// This is a text match against every token of the declaration, so the first parameter
			// in signature order that mentions the name is returned.
			if (!TokenStreamTextUtils.contains(parameterDeclarationTokens, variableName)) {
				continue;
			}
			return parameterDeclarationTokens;
		}
		return CollectionUtils.emptyList();
	}

	/** Tries to find a definition and check for pointer-related keywords. */
	private static boolean isPointerOrReferenceVariableWithMutableValue(String variableName, ControlFlowGraph cfg) {
		Optional<List<IToken>> declarationTokens = cfg.getDeclarationTokens(variableName);
		if (declarationTokens.isPresent()) {
			return isMutablePointerOrReferenceType(declarationTokens.get());
		}

		return false;
	}

	/**
	 * Returns <code>true</code> if the given pointer or reference parameter tokens
	 * points to mutable data or <code>false</code> if it does not.
	 */
	private static boolean isMutablePointerOrReferenceType(List<IToken> declarationTokens) {
		// An empty declaration cannot be a pointer or reference.
		if (declarationTokens.isEmpty()) {
			return false;
		}

		boolean isCpp = TokenStreamUtils.getLanguage(declarationTokens) == ELanguage.CPP;

		// structured binding is only valid in C++
		Optional<Pair<List<IToken>, String>> modifiersAndTypeOfStructuredBinding = getStructuredBindingModifiersAndType(
				declarationTokens);
		Pair<List<IToken>, String> modifiersAndType;
		// Structured bindings are only used for C++ files. A C file with the same token shape goes
		// through the regular modifier and type parser.
		if (isCpp && modifiersAndTypeOfStructuredBinding.isPresent()) {
			modifiersAndType = modifiersAndTypeOfStructuredBinding.get();
		} else {
			CppLanguageFeatureParser featureParser = CppLanguageFeatureParser.createParser(isCpp);
			modifiersAndType = featureParser.getModifiersAndTypeFromTokens(declarationTokens);
		}
		return isMutablePointerOrReferenceType(declarationTokens, modifiersAndType.getSecond(),
				modifiersAndType.getFirst());

	}

	/**
	 * Checks whether the declared variable is a pointer or reference that points
	 * to mutable data. The function first checks if the variable is a pointer or
	 * reference using the type name of the variable. Then, we try to detect if the
	 * type contains "const" keywords. In the case of pointers, we only accept clean
	 * types like const int* or const int&. Simple heuristics are given in the
	 * following code scenarios that always make the pointer data mutable:
	 * <ol>
	 * <li>const in combination with several pointer declarations: int* * const x;
	 * (mutable) or const int* * * x; (mutable)</li>
	 * <li>only const declaration after a pointer declaration int* const x;
	 * (mutable) since its a non-constant pointer</li>
	 * <li>typedef is not followed</li>
	 * </ol>
	 * 
	 * @param declarationTokens tokens of this variable's declaration
	 * @param typeName          type name declared for the parameter, used to check
	 *                          if the declaration is a pointer or reference
	 * @param modifiers         modifiers declared for the parameter, used to check
	 *                          if the token contains "const" keyword.
	 */
	private static boolean isMutablePointerOrReferenceType(List<IToken> declarationTokens, String typeName,
			List<IToken> modifiers) {
		// A type the parser could not determine, or one without '*' or '&' (for example a plain
		// "auto [a, b]"), counts as neither pointer nor reference.
		if (typeName == null || !(typeName.contains("*") || typeName.contains("&"))) {
			return false;
		}

		// If no modifier is const, the pointed-to data is mutable, whatever the exact type.
		if (!TokenStreamUtils.contains(modifiers, ETokenType.CONST)) {
			// if the complete modifiers do not contain const the parameter is not const,
			// independent of the actual type.
			return true;
		}

		// if at least partially non-const, always return true
		int constIndex = TokenStreamUtils.firstTokenOfType(declarationTokens, ETokenType.CONST);
		// Each index is -1 when the token type is absent. For "int* const x", '*' at 1 comes
		// before const at 2, so the pointer itself is non-constant. For "const int* x", const
		// comes first and there is a single '*', so the result is false.
		int pointerIndex = TokenStreamUtils.firstTokenOfType(declarationTokens, ETokenType.MULT);
		int referenceIndex = TokenStreamUtils.firstTokenOfType(declarationTokens, ETokenType.AND);
		// A pointer taken by reference, as in "const int*& x", is treated as mutable.
		boolean isPointerByReference = pointerIndex != -1 && referenceIndex != -1;
		boolean isNonConstantPointer = pointerIndex != -1 && pointerIndex < constIndex;
		// More than one '*', as in "const int** x", is always treated as mutable.
		boolean isPointerToPointer = TokenStreamUtils.count(declarationTokens, ETokenType.MULT) > 1;
		return isPointerByReference || isPointerToPointer || isNonConstantPointer;
	}

	/**
	 * Extract modifiers and type of a C++ structured binding declaration. If there
	 * is no match Optional.empty() is returned.
	 */
	private static Optional<Pair<List<IToken>, String>> getStructuredBindingModifiersAndType(List<IToken> tokens) {
		// findFirstMatch yields null when there is no structured binding anywhere in the tokens.
		TokenPatternMatch match = STRUCTURED_BINDING_PATTERN.findFirstMatch(tokens);
		if (match == null) {
			return Optional.empty();
		} else {
			// Group 0 holds the const/volatile tokens and group 1 holds the "auto" text with its
			// ampersands. For example, "const auto& [a, b]" gives [const] and "auto&".
			return Optional.of(Pair.createPair(match.groupTokens(0), match.groupString(1)));
		}
	}

}
