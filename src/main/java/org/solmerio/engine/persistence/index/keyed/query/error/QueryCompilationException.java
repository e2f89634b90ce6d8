package org.solmerio.engine.persistence.index.keyed.query.error;

/** Thrown if a parsed query can not be applied to the objects, e.g. because it names an unknown field. */
public class QueryCompilationException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The part of the query that failed. */
	private final String text;

	/** Constructor. */
	public QueryCompilationException(String message, String text) {
		super(message);
		this.text = text;
	}

	/** Returns the part of the query that failed. */
	public String getText() {
		return text;
	}
}
