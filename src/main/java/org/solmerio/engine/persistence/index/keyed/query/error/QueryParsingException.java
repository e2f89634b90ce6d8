package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.Optional;

import org.solmerio.engine.persistence.index.keyed.query.parser.QueryToken;

/** Thrown if a query can not be parsed. Names the token at which parsing failed, if any. */
public class QueryParsingException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The token at which parsing failed or <code>null</code> (e.g. at the end of the query). */
	private final transient QueryToken token;

	/** Constructor. */
	public QueryParsingException(String message, QueryToken token) {
		super(message);
		this.token = token;
	}

	/** Returns the token at which parsing failed. */
	public Optional<QueryToken> getToken() {
		return Optional.ofNullable(token);
	}
}
