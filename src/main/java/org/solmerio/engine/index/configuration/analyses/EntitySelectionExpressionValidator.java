package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Checks the syntax of an entity selection expression such as
 * {@code public & (type | method) & !annotated(Override)}: predicates (optionally with a
 * parenthesized argument) combined by '&amp;', '|' and '!', grouped by parentheses.
 */
public class EntitySelectionExpressionValidator implements ConsumerWithException<String, ProjectConfigurationException> {

	/** The expression being checked. */
	private String expression;

	/** The current position in {@link #expression}. */
	private int position;

	/** Throws a {@link ProjectConfigurationException} if the given expression is malformed. */
	@Override
	public void accept(String selectionExpression) throws ProjectConfigurationException {
		if (selectionExpression == null || selectionExpression.isBlank()) {
			throw new ProjectConfigurationException("The selection expression must not be empty.");
		}
		expression = selectionExpression;
		position = 0;
		parseOr();
		skipWhitespace();
		if (position < expression.length()) {
			throw error("Unexpected '" + expression.charAt(position) + "'");
		}
	}

	/** Parses alternatives joined by '|'. */
	private void parseOr() throws ProjectConfigurationException {
		parseAnd();
		while (consume('|')) {
			parseAnd();
		}
	}

	/** Parses conjunctions joined by '&amp;'. */
	private void parseAnd() throws ProjectConfigurationException {
		parseUnary();
		while (consume('&')) {
			parseUnary();
		}
	}

	/** Parses a negation, a parenthesized expression or a predicate. */
	private void parseUnary() throws ProjectConfigurationException {
		if (consume('!')) {
			parseUnary();
			return;
		}
		if (consume('(')) {
			parseOr();
			if (!consume(')')) {
				throw error("Missing ')'");
			}
			return;
		}
		parsePredicate();
	}

	/** Parses a predicate name, optionally followed by an argument in parentheses. */
	private void parsePredicate() throws ProjectConfigurationException {
		skipWhitespace();
		int start = position;
		while (position < expression.length()
				&& (Character.isLetterOrDigit(expression.charAt(position)) || expression.charAt(position) == '_')) {
			position++;
		}
		if (start == position) {
			throw error("Expected a selector");
		}
		skipWhitespace();
		if (position < expression.length() && expression.charAt(position) == '(') {
			int closing = expression.indexOf(')', position);
			if (closing < 0) {
				throw error("Missing ')' after argument");
			}
			position = closing + 1;
		}
	}

	/** Skips white space and consumes the given character if it follows. */
	private boolean consume(char character) {
		skipWhitespace();
		if (position < expression.length() && expression.charAt(position) == character) {
			position++;
			return true;
		}
		return false;
	}

	/** Skips white space. */
	private void skipWhitespace() {
		while (position < expression.length() && Character.isWhitespace(expression.charAt(position))) {
			position++;
		}
	}

	/** Creates the exception for a syntax error at the current position. */
	private ProjectConfigurationException error(String message) {
		return new ProjectConfigurationException(
				message + " at position " + position + " in selection expression: " + expression);
	}
}
