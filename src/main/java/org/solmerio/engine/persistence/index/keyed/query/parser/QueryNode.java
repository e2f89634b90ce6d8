package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.Locale;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** A node of a parsed query: a comparison of a field with a value, or a boolean combination of nodes. */
public sealed interface QueryNode {

	/** Returns whether the object matches; throws if the query names a field the describer does not know. */
	<T> boolean matches(T object, IKeyedObjectDescriber<? super T> describer) throws QueryCompilationException;

	/** Both nodes match. */
	record And(QueryNode left, QueryNode right) implements QueryNode {

		@Override
		public <T> boolean matches(T object, IKeyedObjectDescriber<? super T> describer)
				throws QueryCompilationException {
			return left.matches(object, describer) && right.matches(object, describer);
		}
	}

	/** One of the nodes matches. */
	record Or(QueryNode left, QueryNode right) implements QueryNode {

		@Override
		public <T> boolean matches(T object, IKeyedObjectDescriber<? super T> describer)
				throws QueryCompilationException {
			return left.matches(object, describer) || right.matches(object, describer);
		}
	}

	/** The node does not match. */
	record Not(QueryNode node) implements QueryNode {

		@Override
		public <T> boolean matches(T object, IKeyedObjectDescriber<? super T> describer)
				throws QueryCompilationException {
			return !node.matches(object, describer);
		}
	}

	/**
	 * Compares the value of a field with a value: "=" and "!=" compare the string forms ignoring case, "~" tests
	 * whether the field's string form contains the value (ignoring case), "&lt;", "&gt;", "&lt;=", "&gt;=" compare
	 * numerically if both sides are numbers and by string form otherwise.
	 */
	record Comparison(QueryToken field, QueryToken operator, QueryToken value) implements QueryNode {

		@Override
		public <T> boolean matches(T object, IKeyedObjectDescriber<? super T> describer)
				throws QueryCompilationException {
			if (!describer.getFieldNames().contains(field.getText())) {
				throw new QueryCompilationException("Unknown field " + field.getText(), field.getText());
			}
			Object fieldValue = describer.getFieldValue(object, field.getText());
			String actual = "";
			if (fieldValue != null) {
				actual = fieldValue.toString();
			}
			String expected = value.getText();
			return switch (operator.getText()) {
			case "=" -> actual.equalsIgnoreCase(expected);
			case "!=" -> !actual.equalsIgnoreCase(expected);
			case "~" -> actual.toLowerCase(Locale.ROOT).contains(expected.toLowerCase(Locale.ROOT));
			case "<" -> compare(actual, expected) < 0;
			case ">" -> compare(actual, expected) > 0;
			case "<=" -> compare(actual, expected) <= 0;
			case ">=" -> compare(actual, expected) >= 0;
			default -> throw new QueryCompilationException("Unknown operator " + operator.getText(),
					operator.getText());
			};
		}

		/** Compares numerically if possible, otherwise by string. */
		private static int compare(String actual, String expected) {
			try {
				return Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
			} catch (NumberFormatException e) {
				return actual.compareTo(expected);
			}
		}
	}
}
