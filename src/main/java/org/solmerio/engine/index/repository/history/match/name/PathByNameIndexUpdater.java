/*
 * Keeps the file-name index current from the change entries of the current commit delta. Changed
 * keys are turned into change entries, each entry's path is reduced to its file name, and that
 * name's PathEntry is loaded once and cached in a map. Deletions and additions are recorded in the
 * cached entries, and all of them are written back in one call at the end.
 */
package org.solmerio.engine.index.repository.history.match.name;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;

/** Keeps the {@link PathByNameIndex} up to date with the files added and deleted in each commit. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class PathByNameIndexUpdater extends AnalysisStepBase {

	/** The index to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathByNameIndex pathByNameIndex;

	/** The changed files of the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectRepositoryChangeIndex changeIndex;

	/** The changes of the current commit. */
	@DeltaSource(ProjectRepositoryChangeIndex.class)
	private KeyDelta changeDelta;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Keys of added or changed delta entries are first converted into path-and-revision pairs
		// before the entries are fetched.
		List<RepositoryChangeEntry> entries = changeIndex.getEntries(
				RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings()),
				false);
		if (entries.isEmpty()) {
			return;
		}

		Map<String, PathEntry> pathEntriesByName = new HashMap<>();
		for (RepositoryChangeEntry entry : entries) {
			String path = entry.getRepositoryPath();
			// The name is the last segment after '/', e.g. "src/a/Foo.java" gives "Foo.java".
			String name = PathByNameIndex.extractNamesFromPaths(List.of(path)).get(0);
			// The cache makes two changed paths with the same name update one PathEntry; separate
			// copies would overwrite each other in setValues.
			PathEntry pathEntry = pathEntriesByName.get(name);
			if (pathEntry == null) {
				pathEntry = pathByNameIndex.getValue(name);
				if (pathEntry == null) {
					pathEntry = new PathEntry();
				}
				pathEntriesByName.put(name, pathEntry);
			}

			long timestamp = entry.getCommit().getTimestamp();
			// A delete is recorded only if the path is known. Any other change records the path
			// when it is an ADD, was deleted before, or is unknown. A plain edit of a live path
			// keeps its first timestamp: added at 100 and edited at 200 stays at 100. Entries are
			// applied in the order returned, so a path deleted and re-added ends in the state of
			// its last entry.
			if (entry.getChangeType() == ERepositoryChangeType.DELETE) {
				pathEntry.deletePath(path, timestamp);
			} else if (entry.getChangeType() == ERepositoryChangeType.ADD
					|| pathEntry.getDeletedTimestamp(path) != null || !pathEntry.getAllPaths().contains(path)) {
				pathEntry.addPath(path, timestamp);
			}
		}
		// Every touched name is written once, including names whose only change was a delete.
		pathByNameIndex.setValues(pathEntriesByName);
	}
}
