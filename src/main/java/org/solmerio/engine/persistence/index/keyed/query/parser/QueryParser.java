package org.solmerio.engine.persistence.index.keyed.query.parser;

public class QueryParser {
}
