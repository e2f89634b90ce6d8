package org.solmerio.engine.persistence.index.keyed.query.error;

public class QueryCompilationException extends Exception {
}
