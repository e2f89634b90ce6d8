package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryToken.EType;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parses queries of the form <code>field = value</code>, combined with AND, OR, NOT and parentheses (AND binds
 * stronger than OR). Values are single words or quoted strings; see {@link QueryNode.Comparison} for the operators.
 */
public class QueryParser {

	/** The comparison operators, longer ones first. */
	private static final List<String> OPERATORS = List.of("!=", "<=", ">=", "=", "~", "<", ">");

	/** The tokens. */
	private final List<QueryToken> tokens;

	/** Index of the next token. */
	private int next;

	/** Constructor. */
	private QueryParser(List<QueryToken> tokens) {
		this.tokens = tokens;
	}

	/** Applies the preprocessors to the query and parses it. */
	public static QueryNode parse(String query, List<? extends IQueryPreprocessor> preprocessors)
			throws QueryParsingException, StorageException {
		for (IQueryPreprocessor preprocessor : preprocessors) {
			query = preprocessor.preprocess(query);
		}
		QueryParser parser = new QueryParser(tokenize(query));
		QueryNode node = parser.parseOr();
		if (parser.next < parser.tokens.size()) {
			QueryToken token = parser.tokens.get(parser.next);
			throw new QueryParsingException("Unexpected " + token.getText(), token);
		}
		return node;
	}

	/** Splits the query into tokens. */
	public static List<QueryToken> tokenize(String query) throws QueryParsingException {
		List<QueryToken> tokens = new ArrayList<>();
		int position = 0;
		while (position < query.length()) {
			char current = query.charAt(position);
			if (Character.isWhitespace(current)) {
				position++;
			} else if (current == '(' || current == ')') {
				tokens.add(new QueryToken(current == '(' ? EType.OPEN : EType.CLOSE, String.valueOf(current), position));
				position++;
			} else if (current == '"') {
				int end = query.indexOf('"', position + 1);
				if (end < 0) {
					throw new QueryParsingException("Unterminated string",
							new QueryToken(EType.STRING, query.substring(position), position));
				}
				tokens.add(new QueryToken(EType.STRING, query.substring(position + 1, end), position));
				position = end + 1;
			} else {
				String operator = findOperator(query, position);
				if (operator != null) {
					tokens.add(new QueryToken(EType.OPERATOR, operator, position));
					position += operator.length();
				} else {
					int end = position;
					while (end < query.length() && !Character.isWhitespace(query.charAt(end))
							&& "()\"".indexOf(query.charAt(end)) < 0 && findOperator(query, end) == null) {
						end++;
					}
					String word = query.substring(position, end);
					tokens.add(new QueryToken(keywordType(word), word, position));
					position = end;
				}
			}
		}
		return tokens;
	}

	/** Returns the operator starting at the position or <code>null</code>. */
	private static String findOperator(String query, int position) {
		for (String operator : OPERATORS) {
			if (query.startsWith(operator, position)) {
				return operator;
			}
		}
		return null;
	}

	/** Returns the token type of a word (keywords are case-insensitive). */
	private static EType keywordType(String word) {
		return switch (word.toUpperCase(Locale.ROOT)) {
		case "AND" -> EType.AND;
		case "OR" -> EType.OR;
		case "NOT" -> EType.NOT;
		default -> EType.WORD;
		};
	}

	/** Returns the next token if it has the type (and consumes it), otherwise <code>null</code>. */
	private QueryToken accept(EType type) {
		if (next < tokens.size() && tokens.get(next).getType() == type) {
			return tokens.get(next++);
		}
		return null;
	}

	/** Consumes the next token, which must have one of the types. */
	private QueryToken expect(String description, EType... types) throws QueryParsingException {
		if (next >= tokens.size()) {
			throw new QueryParsingException("Expected " + description + " at end of query", null);
		}
		QueryToken token = tokens.get(next);
		for (EType type : types) {
			if (token.getType() == type) {
				next++;
				return token;
			}
		}
		throw new QueryParsingException("Expected " + description + " but found " + token.getText(), token);
	}

	/** Parses OR combinations. */
	private QueryNode parseOr() throws QueryParsingException {
		QueryNode node = parseAnd();
		while (accept(EType.OR) != null) {
			node = new QueryNode.Or(node, parseAnd());
		}
		return node;
	}

	/** Parses AND combinations. */
	private QueryNode parseAnd() throws QueryParsingException {
		QueryNode node = parseNot();
		while (accept(EType.AND) != null) {
			node = new QueryNode.And(node, parseNot());
		}
		return node;
	}

	/** Parses negations, parentheses and comparisons. */
	private QueryNode parseNot() throws QueryParsingException {
		if (accept(EType.NOT) != null) {
			return new QueryNode.Not(parseNot());
		}
		if (accept(EType.OPEN) != null) {
			QueryNode node = parseOr();
			expect("')'", EType.CLOSE);
			return node;
		}
		QueryToken field = expect("field name", EType.WORD);
		QueryToken operator = expect("operator", EType.OPERATOR);
		QueryToken value = expect("value", EType.WORD, EType.STRING);
		return new QueryNode.Comparison(field, operator, value);
	}
}
