/*
 * Finds the tokens between the parentheses of a C/C++ method's parameter list, working from the
 * method entity's own start tokens. extractParameterListTokens first drops a leading [[ ... ]]
 * block. It then tries the operator-overloading path and, if that gives nothing, cuts the search
 * range at a top-level colon or "->". Template angle brackets and lambda-like signatures are
 * handled before getParameterTokens slices out the tokens. Separately,
 * insertAdditionalInitializerNodes gives a constructor with an initializer list an extra
 * control-flow node, chained after the parameter node.
 */
package org.solmerio.engine.controlflowgraph.heuristics.cpp.rules;

import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.findMatchingClosingToken;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfType;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfTypeSequence;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.MethodRuleBase;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Extracts the list of parameter tokens from the complete declaration of a
 * C/C++ method.
 */
public class CPPMethodRule extends MethodRuleBase {

	/**
	 * Used only for the warnings logged when a parameter parenthesis cannot be found.
	 */
	private static final Logger LOGGER = org.apache.logging.log4j.LogManager
			.getLogger();

	/**
	 * Paired by position with CLOSING_TYPES, so top-level searches skip colons or arrows nested
	 * inside any of these brackets.
	 */
	private static final List<ETokenType> OPENING_TYPES = Arrays.asList(
			ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LBRACK,
			ETokenType.LT);

	private static final List<ETokenType> CLOSING_TYPES = Arrays.asList(
			ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.RBRACK,
			ETokenType.GT);

	/**
	 * Inserts an initializer node for a C++ constructor in case of a
	 * initializer list.
	 */
	@Override
	protected ControlFlowNode insertAdditionalInitializerNodes(
			ControlFlowNode parameterNode, List<ShallowEntity> entities,
			DataFlowContext context) {
		// Non-constructors return the parameter node unchanged, so the caller keeps chaining from
		// it.
		if (!"constructor".equals(entities.get(0).getSubtype())) {
			return parameterNode;
		}
		UnmodifiableList<IToken> methodEntityStartTokens = entities.get(0)
				.ownStartTokens();
		int parameterStartIndex = firstTokenOfType(methodEntityStartTokens,
				ETokenType.LPAREN) + 1;
		// Searches from just after the first LPAREN for an RPAREN at the same nesting level, so
		// parentheses inside default arguments do not end the parameter list early.
		int parameterEndIndex = TokenStreamUtils.findFirstTopLevel(
				methodEntityStartTokens, parameterStartIndex,
				EnumSet.of(ETokenType.RPAREN), List.of(ETokenType.LPAREN),
				List.of(ETokenType.RPAREN));

		// The colon is searched only after the parameter list, so colons inside parameters are
		// never taken as the initializer-list start; none found means no initializer list.
		int colonIndex = firstTokenOfType(methodEntityStartTokens,
				parameterEndIndex + 1, ETokenType.COLON);
		if (colonIndex == -1) {
			return parameterNode;
		}

		// Drops a trailing "{ }", "{" or ";" so that body or terminator tokens do not become part
		// of the initializer node.
		int initializerEndIndex = methodEntityStartTokens.size();
		if (TokenStreamUtils.endsWith(methodEntityStartTokens, ETokenType.LBRACE, ETokenType.RBRACE)) {
			initializerEndIndex -= 2;
		} else if (TokenStreamUtils.endsWith(methodEntityStartTokens, ETokenType.LBRACE)
				|| TokenStreamUtils.endsWith(methodEntityStartTokens, ETokenType.SEMICOLON)) {
			initializerEndIndex -= 1;
		}
		// Example: "A ( int x ) : m ( x ) {" has its COLON at 5 and a size of 11, so the end
		// becomes 10 and subList(6, 10) yields "m ( x )". The start is taken as one token after
		// the colon.
		List<IToken> initializationListTokens = methodEntityStartTokens.subList(
				colonIndex + 1, initializerEndIndex);

		// The node gets fresh read/write info, and only its reads are filled below; the
		// initializer list records no writes here.
		ControlFlowNode initializationNode = new ControlFlowNode(
				initializationListTokens, new VariableReadWriteInfo());
		for (IToken token : initializationListTokens) {
			// Only identifiers that the def-use heuristic already knows as variables count as
			// reads, so member and base names are ignored unless they are known.
			if (token.getType() == ETokenType.IDENTIFIER && context.getDefUseHeuristic().isKnownVariableName(token.getText())) {
				initializationNode.getReadWriteInfo().getReads().add(token.getText());
			}
		}
		// Returning the new node makes it the predecessor of whatever the caller links next.
		ControlFlowNode.link(parameterNode, initializationNode);
		return initializationNode;
	}

	/** extracts the parameter list from an operator overloading method. */
	private static Optional<List<IToken>> extractParameterListFromOperatorOverloading(
			ShallowEntity methodEntity, List<IToken> functionSignatureTokens,
			int searchEndIndex) {
		int operatorKeywordIndex = firstTokenOfType(functionSignatureTokens, 0,
				ETokenType.OPERATOR);
		if (operatorKeywordIndex == -1) {
			return Optional.empty();
		}

		// The token right after the operator keyword decides which form of operator declaration
		// this is.
		ETokenType operatorTokenType = functionSignatureTokens
				.get(operatorKeywordIndex + 1).getType();

		// Identifier, new, delete and string-literal forms give an empty result, so the general
		// search in extractParameterListTokens handles them.
		if (EnumSet.of(ETokenType.IDENTIFIER, ETokenType.NEW, ETokenType.DELETE,
				ETokenType.STRING_LITERAL).contains(operatorTokenType)) {
			return Optional.empty();
		} else if (operatorTokenType == ETokenType.LPAREN) {
			// For "operator ( ) ( int a )" the keyword is followed by "( )", so the parameter
			// LPAREN sits three tokens after the keyword.
			return Optional.ofNullable(getParameterTokens(methodEntity,
					functionSignatureTokens, operatorKeywordIndex + 3));
		} else {
			// For symbolic operators such as "+" or "[ ]", the first LPAREN after the keyword
			// within the search range opens the parameters.
			int paramLeftParenIndex = firstTokenOfType(functionSignatureTokens,
					operatorKeywordIndex + 1, searchEndIndex, ETokenType.LPAREN);
			if (paramLeftParenIndex != -1) {
				return Optional.ofNullable(getParameterTokens(methodEntity,
						functionSignatureTokens, paramLeftParenIndex));
			} else {
				return Optional.empty();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<IToken> extractParameterListTokens(ShallowEntity entity) {
		List<IToken> functionSignatureTokens = entity.ownStartTokens();

		// skip annotation if it exists
		if (TokenStreamUtils.startsWith(functionSignatureTokens, ETokenType.LBRACK,
				ETokenType.LBRACK)) {
			// An unterminated leading block yields an empty parameter list instead of a guess.
			int annotationEnd = firstTokenOfTypeSequence(functionSignatureTokens,
					0, ETokenType.RBRACK, ETokenType.RBRACK);
			if (annotationEnd == -1) {
				return List.of();
			}
			// Skipping two tokens past the match removes both closing brackets.
			functionSignatureTokens = functionSignatureTokens
					.subList(annotationEnd + 2, functionSignatureTokens.size());
		}

		int searchEndIndex = functionSignatureTokens.size() - 1;

		List<IToken> operatorParameterTokens = extractParameterListFromOperatorOverloading(
				entity, functionSignatureTokens, searchEndIndex).orElse(null);
		// getParameterTokens never returns null, so any operator match is final, even when it is
		// empty after a failed paren lookup.
		if (operatorParameterTokens != null) {
			return operatorParameterTokens;
		}

		// skip initializer list
		searchEndIndex = getSearchEndIndexIfTrailingReturnOrInitializationList(
				functionSignatureTokens, searchEndIndex);

		// These searches stop at the narrowed end, so parentheses in an initializer list or
		// trailing return type are not picked up.
		int paramLeftParenIndex = firstTokenOfType(functionSignatureTokens, 0,
				searchEndIndex, ETokenType.LPAREN);
		int lessThanIndex = firstTokenOfType(functionSignatureTokens, 0,
				searchEndIndex, ETokenType.LT);
		// if there are potential template arguments in the signature, we need
		// to make sure that the LPAREN signaling the parameter list appears
		// behind the greaterThanIndex of the template
		if (lessThanIndex != -1) {
			return extractParameterListFromTernaryExpressionOrTemplatedFunction(
					entity, functionSignatureTokens, searchEndIndex,
					lessThanIndex, paramLeftParenIndex);
		} else if (isInlinedLambdaExpression(functionSignatureTokens,
				searchEndIndex)) {
			return List.of();
		}
		return getParameterTokens(entity, functionSignatureTokens,
				paramLeftParenIndex);
	}

	/**
	 * Returns the search end index by checking whether the method has C++ 11
	 * trailing return types, or initializer lists.
	 */
	private static int getSearchEndIndexIfTrailingReturnOrInitializationList(
			List<IToken> functionSignatureTokens, int searchEndIndex) {
		// skip initializer list or trailing return types
		int colonOrPointerToIndex = TokenStreamUtils.findFirstTopLevel(
				functionSignatureTokens,
				EnumSet.of(ETokenType.COLON, ETokenType.POINTERTO), OPENING_TYPES,
				CLOSING_TYPES);
		if (colonOrPointerToIndex != -1) {
			searchEndIndex = colonOrPointerToIndex;
		}
		return searchEndIndex;
	}

	/** Returns whether the current signature has an inlined lambda expression. */
	private static boolean isInlinedLambdaExpression(
			List<IToken> functionSignatureTokens, int searchEndIndex) {
		return functionSignatureTokens.get(0).getType() == ETokenType.LBRACK
				&& functionSignatureTokens.get(searchEndIndex - 1)
						.getType() == ETokenType.RBRACK;
	}

	/**
	 * Returns the parameter tokens, skipping an LPAREN that lies within
	 * template arguments.
	 */
	private static List<IToken> extractParameterListFromTernaryExpressionOrTemplatedFunction(
			ShallowEntity entity, List<IToken> functionSignatureTokens,
			int searchEndIndex, int lessThanIndex, int paramLeftParenIndex) {
		// With no matching GT, the LT is taken as a comparison, such as in a ternary, and the
		// first LPAREN is used as is.
		int greaterThanIndex = TokenStreamUtils.findMatchingClosingToken(functionSignatureTokens,
				lessThanIndex + 1, ETokenType.LT, ETokenType.GT);
		if (greaterThanIndex == -1) {
			return getParameterTokens(entity, functionSignatureTokens,
					paramLeftParenIndex);
		}
		// check whether LPAREN is within template
		if (paramLeftParenIndex >= lessThanIndex
				&& paramLeftParenIndex <= greaterThanIndex) {
			paramLeftParenIndex = firstTokenOfType(functionSignatureTokens,
					greaterThanIndex + 1, searchEndIndex, ETokenType.LPAREN);
			return getParameterTokens(entity, functionSignatureTokens,
					paramLeftParenIndex);
		} else {
			return getParameterTokens(entity, functionSignatureTokens,
					paramLeftParenIndex);
		}

	}

	/** Returns the parameter tokens. */
	private static List<IToken> getParameterTokens(ShallowEntity entity,
			List<IToken> functionSignatureTokens, int paramLeftParenIndex) {
		// A missing LPAREN (-1) is logged, and the result is an empty list rather than an
		// exception.
		if (paramLeftParenIndex == -1) {
			LOGGER.warn(
					"Did not find opening parameter left parenthesis for file:"
							+ functionSignatureTokens.get(0).getOriginId()
							+ " in function signature: " + entity);
			return List.of();
		}
		// Matching from the token after the LPAREN accounts for nested parentheses, such as
		// function-pointer parameters.
		int paramRightParenIndex = findMatchingClosingToken(
				functionSignatureTokens, paramLeftParenIndex + 1,
				ETokenType.LPAREN, ETokenType.RPAREN);

		if (paramRightParenIndex == -1) {
			LOGGER.warn(
					"Did not find closing parameter right parenthesis for file: "
							+ functionSignatureTokens.get(0).getOriginId()
							+ " in function signature: " + entity);
			return List.of();
		}
		// Both parentheses are excluded, and the result is a view backed by the signature token
		// list.
		return functionSignatureTokens.subList(paramLeftParenIndex + 1,
				paramRightParenIndex);
	}
}
