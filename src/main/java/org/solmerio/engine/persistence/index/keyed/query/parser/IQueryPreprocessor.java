package org.solmerio.engine.persistence.index.keyed.query.parser;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/** Rewrites a query before it is parsed, e.g. to replace references to stored queries. */
public interface IQueryPreprocessor {

	/** Returns the rewritten query. */
	String preprocess(String query) throws QueryParsingException, StorageException;
}
