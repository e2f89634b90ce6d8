package org.solmerio.engine.index.repository.history.match;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Matches element history based on values in provided change index. The match is exact; no
 * advanced heuristics are used. Starting point for match is the keyDelta.
 */
public class RepositoryBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/** Repository change index. */
	private final ProjectRepositoryChangeIndex changeIndex;

	/** Keydelta, used to determine the relevant added paths. */
	private final KeyDelta changeDelta;

	/** Constructor. */
	public RepositoryBasedElementHistoryMatcher(ProjectRepositoryChangeIndex index, KeyDelta delta) {
		this.changeIndex = index;
		this.changeDelta = delta;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> match(Set<String> addedPaths) throws StorageException {
		// Entries are looked up from the delta's added or changed keys rather than from
		// addedPaths. addedPaths only filters the results below.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());

		List<RepositoryChangeEntry> entries = changeIndex.getEntries(pathAndRevisions, false);

		Map<String, String> matches = new HashMap<>();

		for (RepositoryChangeEntry changeEntry : entries) {
			// Entries without an origin path are ignored. If several entries share a repository
			// path, the last one read overwrites the earlier ones.
			if (changeEntry.getOriginPath() != null && addedPaths.contains(changeEntry.getRepositoryPath())) {
				matches.put(changeEntry.getRepositoryPath(), changeEntry.getOriginPath());
			}
		}
		
		return matches;
	}
}
