package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.heuristics.ConditionTreeNode;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeConditionHeuristic;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * C++-specific condition heuristics. {@link CLikeConditionHeuristic} methods are overridden to handle
 * special C++ constructs:
 * <ul>
 * <li>Null pointers
 * <li>'has_value' checks, e.g. for std::optional
 * </ul>
 * 
 */
public class CppConditionHeuristic extends CLikeConditionHeuristic {

	/** Matches expressions that indicate that a condition is checking for null. */
	private static final TokenPattern CPP_NULL_CHECK_PATTERN = new TokenPattern().beginningOfStream().alternative(
			/**
			 * Either two expressions that may be interchanged: or the short match that is
			 * only the variable...
			 */
			new TokenPattern().beginningOfStream().alternative(

					new TokenPattern()
							.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0).notPrecededBy(ETokenType.MULT),
									ETokenType.EQEQ)
							.sequence(CDataflowUtils.NULL_VALUE_PATTERN),
					new TokenPattern()
							.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1).notPrecededBy(ETokenType.MULT),
									ETokenType.NOTEQ)
							.sequence(CDataflowUtils.NULL_VALUE_PATTERN),
					new TokenPattern().sequence(CDataflowUtils.NULL_VALUE_PATTERN, ETokenType.EQEQ)
							.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0)
									.notPrecededBy(ETokenType.MULT)),
					new TokenPattern().sequence(CDataflowUtils.NULL_VALUE_PATTERN, ETokenType.NOTEQ)
							.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1)
									.notPrecededBy(ETokenType.MULT))).endOfStream(),

			new TokenPattern()
					.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1))
					.notPrecededBy(ETokenType.MULT)
					.sequence(ETokenType.GT, CDataflowUtils.NULL_VALUE_PATTERN),
			new TokenPattern().sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1))
					.notPrecededBy(ETokenType.MULT)).endOfStream();

	/**
	 * Method name index in {@link #METHOD_CALL_WITH_NO_PARAMETERS_PATTERN}. This is
	 * used to avoid counting the name of the object upon which the method is being
	 * called as a method name.
	 */
	private static final int METHOD_NAME_INDEX = 2;

	/**
	 * Identifies a method that does not have parameters or token separators other
	 * than "()".
	 */
	private static final TokenPattern METHOD_CALL_WITH_NO_PARAMETERS_PATTERN = new TokenPattern()
			.beginningOfStream()
			.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1))
			.sequence(ETokenType.DOT) // .
			.sequence(ETokenType.IDENTIFIER).group(METHOD_NAME_INDEX) // has_value
			.sequence(ETokenType.LPAREN, ETokenType.RPAREN) // ()
			.endOfStream();

	/** Constructor for a C++ condition parser-based condition heuristic. */
	public CppConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		super(defUseHeuristic, CPP_NULL_CHECK_PATTERN, ETokenType.INSTANCEOF);
	}

	/**
	 * Filter C++-specific tokens prior to condition-parsing. Filters below:
	 * <ol>
	 * <li>builtin functions, e.g. {@code __builtin_expect(x, 0)} are removed.</li>
	 * <li>function arguments, e.g., {@code funcB()} in
	 * {@code if(funcA(funcB(), 5))} are removed. Otherwise function arguments are
	 * marked as possible condition variables, masking the real ones.</li>
	 * <li>trivial comparisons, e.g., {@code if (true == (condition))}. The notequal
	 * case is trivial as well.</li>
	 * </ol>
	 */
	@Override
	protected List<IToken> filter(List<IToken> input) {
		// Builtins must be stripped before function arguments are cleared. Otherwise
		// "__builtin_expect(a, 0)" would lose "a", which is the real condition variable.
		List<IToken> result = filterBuiltinFunctions(input);
		result = filterFunctionArguments(result);
		// This runs after argument removal, so only literals directly followed by ==/!= and "("
		// are rewritten. "x == true" is left unchanged.
		result = filterTrivialComparisons(result);

		// apply standard filter at end
		return super.filter(result);
	}

	/**
	 * Filter trivial comparisons, e.g. {@code if (true == (condition))}. The
	 * notequal case is trivial as well.
	 */
	private static List<IToken> filterTrivialComparisons(List<IToken> input) {
		List<IToken> result = new ArrayList<>(input.size());
		for (int i = 0; i < input.size(); ++i) {
			IToken current = input.get(i);
			boolean isTrue = TokenStreamTextUtils.is(current, ETokenType.BOOLEAN_LITERAL, "true");
			boolean isFalse = TokenStreamTextUtils.is(current, ETokenType.BOOLEAN_LITERAL, "false");

			// "true == (c)" keeps just "(c)", and "false == (c)" becomes "!(c)". The i++ skips the
			// comparison operator, and the literal itself is never copied.
			if ((isTrue || isFalse) && TokenStreamUtils.hasTokenTypeSequence(input, i,
					ETokenType.BOOLEAN_LITERAL, ETokenType.EQEQ, ETokenType.LPAREN)) {
				// case for constructions like:
				// if (true == (condition))
				// skip the case as it is trivial
				if (current.getText().equals("true")) {
					// skip only '=='
					i++;
				} else if (current.getText().equals("false")) {
					// add '!' and skip '=='
					result.add(current.newToken(ETokenType.NOT, current.getOffset(), current.getLineNumber(), "!",
							current.getOriginId()));
					i++;
				}
			} else if ((isTrue || isFalse) && TokenStreamUtils.hasTokenTypeSequence(input, i,
					ETokenType.BOOLEAN_LITERAL, ETokenType.NOTEQ, ETokenType.LPAREN)) {
				// case for constructions like:
				// if (true != (condition)) -> equivalent to -> (false == (condition))
				if (current.getText().equals("true")) {
					// add '!' and skip '!='
					result.add(current.newToken(ETokenType.NOT, current.getOffset(), current.getLineNumber(), "!",
							current.getOriginId()));
					i++;
				} else if (current.getText().equals("false")) {
					// skip only '!='
					i++;
				}

			} else {
				// copy all other tokens to the new output
				result.add(current);
			}
		}
		return result;
	}

	/**
	 * Filter builtin functions: {@code __builtin_expect} and
	 * {@code __builtin_expect_with_probability}. Otherwise, their 1st argument
	 * would be marked as a possible condition variables, masking the real ones.
	 * Example: {@code if (__builtin_expect(a, 0))} results in "a" being treated as
	 * a possible condition variable, and not the actual referenced field in the
	 * control-flow graph. <br>
	 * <br>
	 * This function assumes a maximum of two parameters for those builtin
	 * functions.
	 */
	private static List<IToken> filterBuiltinFunctions(List<IToken> input) {
		HashSet<String> builtinFunctions = CollectionUtils.asHashSet("__builtin_expect",
				"__builtin_expect_with_probability");
		int functionCallIndex = TokenStreamTextUtils.findFirst(input, builtinFunctions);
		// Only the first builtin call is handled, and only when "(" directly follows its name.
		if (functionCallIndex == -1
				|| !TokenStreamUtils.hasTokenTypeSequence(input, functionCallIndex + 1, ETokenType.LPAREN)) {
			return input;
		}

		// The search starts after "(" and only counts top-level commas, so commas inside nested
		// parentheses or braces are ignored. The index found is that of the comma.
		int startOfSecondParameterIndex = TokenStreamUtils.findFirstTopLevel(input, functionCallIndex + 2,
				EnumSet.of(ETokenType.COMMA), Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE));
		if (startOfSecondParameterIndex == -1) {
			// no second parameter
			return input;
		}

		// The closing ")" of the call is kept. For example, "__builtin_expect ( a , 0 )" ends up
		// as "( a )".
		int endOfParametersIndex = TokenStreamUtils.findFirstTopLevel(input, startOfSecondParameterIndex,
				EnumSet.of(ETokenType.RPAREN), Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE));
		if (endOfParametersIndex == -1) {
			// error in the input
			return input;
		}

		List<IToken> result = new ArrayList<>(input);
		// The argument range is removed before the name. The name lies earlier in the list, so
		// removing it first would shift both indices.
		result.subList(startOfSecondParameterIndex, endOfParametersIndex).clear(); // remove 2nd argument
		result.remove(functionCallIndex); // remove the function name

		return result;
	}

	/**
	 * Get rid of function arguments for simpler processing. Otherwise function
	 * arguments are treated as possible condition variables, hiding the correct
	 * ones. Example: if(pthread_create(worker, &pth, last, NULL)). Prerequisite: no
	 * arrays in arguments.
	 */
	private static List<IToken> filterFunctionArguments(List<IToken> input) {
		List<IToken> result = new ArrayList<>(input);

		int currentIndex = 0;
		// Each call is emptied to "f()", and nested calls vanish together with the outer
		// arguments. For example, "funcA(funcB(), 5)" becomes "funcA()".
		while (TokenStreamUtils.containsSequence(result, currentIndex, result.size(), ETokenType.IDENTIFIER,
				ETokenType.LPAREN)) {
			int matchedArgsFunctionIndex = TokenStreamUtils.firstTokenOfTypeSequence(result, currentIndex,
					ETokenType.IDENTIFIER,
					ETokenType.LPAREN);
			// get index of first parameter token
			int startParameterIndex = matchedArgsFunctionIndex + 2;

			// remove arguments
			int parentEndIndex = TokenStreamUtils.findMatchingClosingToken(result, startParameterIndex,
					ETokenType.LPAREN, ETokenType.RPAREN);
			// Unbalanced parentheses fail this assertion instead of being skipped.
			CCSMAssert.isTrue(parentEndIndex != -1, "Missing closing parenthesis detected.");

			List<IToken> emptyParenthesis = result.subList(startParameterIndex, parentEndIndex);
			emptyParenthesis.clear();
			// After the clear, the ")" sits at startParameterIndex, so the search resumes just
			// past it.
			currentIndex = startParameterIndex + 1;
		}
		return result;
	}

	/**
	 * Supports special Null-check parsing for objects with a has_value method (e.g.
	 * std::optional<int> u; if (u.has_value())).
	 */
	@Override
	protected void addSpecialNullCheckInformation(ConditionTreeNode node, Condition condition) {
		// special handling for calls to has_value()
		TokenPatternMatch match = METHOD_CALL_WITH_NO_PARAMETERS_PATTERN.findFirstMatch(node.getTokens());
		// The pattern is anchored at both ends, so only a condition consisting solely of
		// "x.name()" matches. Group 1 holds the object.
		if (match != null) {
			if ("has_value".equals(match.groupString(METHOD_NAME_INDEX))) {
				String variable = match.groupString(1);
				// No branch information is recorded when the base class reports the variable as
				// unknown.
				if (isUnknown(variable)) {
					return;
				}
				// variable.has_value() == TRUE -> is not null
				condition.getYesBranchInfo().add(variable, false);
				condition.getNullCheckedVariables().add(variable);
			}
		}
	}
}
