package org.solmerio.engine.persistence.index.keyed.query.error;

public class QueryParsingException extends Exception {
}
