package org.solmerio.engine.persistence.index.keyed.query.parser;

/** A token of a query with its position in the query string. */
public class QueryToken {

	/** The kinds of tokens. */
	public enum EType {

		/** A field name or an unquoted value. */
		WORD,

		/** A quoted value (the text is unquoted). */
		STRING,

		/** A comparison operator. */
		OPERATOR,

		/** An opening parenthesis. */
		OPEN,

		/** A closing parenthesis. */
		CLOSE,

		/** The keyword AND. */
		AND,

		/** The keyword OR. */
		OR,

		/** The keyword NOT. */
		NOT
	}

	/** The kind of token. */
	private final EType type;

	/** The text of the token. */
	private final String text;

	/** The position of the token in the query. */
	private final int position;

	/** Constructor. */
	public QueryToken(EType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/** Returns the kind of token. */
	public EType getType() {
		return type;
	}

	/** Returns the text of the token. */
	public String getText() {
		return text;
	}

	/** Returns the position of the token in the query. */
	public int getPosition() {
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return text;
	}
}
