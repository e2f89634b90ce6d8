package org.solmerio.engine.index.repository.history.match;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for algorithms that attempt to match elements that were newly added to their
 * repository to their origins.
 */
public interface IElementHistoryMatcher {

	/**
	 * Matches the given added paths to their origins. The key in the returned map
	 * is the added path, the value its origin path.
	 */
	Map<String, String> match(Set<String> addedPaths) throws StorageException;
}
