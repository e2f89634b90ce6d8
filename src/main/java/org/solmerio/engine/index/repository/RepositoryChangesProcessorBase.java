package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class for analysis steps working on {@link RepositoryChangeIndex}
 * instances.
 * 
 * <p>
 * This implementation may call
 * {@link #processChangedEntries(List, List, boolean)} multiple times within a
 * commit and tells each call whether it contains the path that sorts first
 * among all changed paths of the commit.
 * </p>
 */
public abstract class RepositoryChangesProcessorBase extends AnalysisStepBase {

	/**
	 * Delete info for all paths changed and the current scheduling timestamp.
	 */
	@IndexAccess(indexName = "single-repositorychanges", value = EIndexAccessMode.READ_ONLY)
	protected RepositoryChangeIndex changeIndex;

	/** Delta for paths to change index */
	@DeltaSource(indexName = "single-repositorychanges", value = RepositoryChangeIndex.class)
	protected KeyDelta changeDelta;

	/** Executes this {@link AnalysisStepBase}. */
	@Override
	public void execute() throws SolmeRioException, RepositoryException {
		// Only keys added or changed by this delta are processed.
		List<String> pathAndRevisions = RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());

		if (pathAndRevisions.isEmpty()) {
			// no relevant changes found
			return;
		}

		List<RepositoryChangeEntry> allEntries = changeIndex.getEntriesForCommit(getSchedulingCommit());
		// A single key with the empty marker stands for a commit without changes. It is passed as
		// empty lists with containsFirstPath set to true.
		if (pathAndRevisions.size() == 1 && pathAndRevisions.get(0).startsWith("###empty###")) {
			// no ordering necessary since no changes exist
			processChangedEntries(new ArrayList<RepositoryChangeEntry>(), new ArrayList<RepositoryChangeEntry>(), true);
		} else {
			// The first path is taken over all entries of the commit, not just this delta. This
			// lets subclasses single out the call holding the smallest path. The method throws if
			// the commit has no entries.
			String firstPath = allEntries.stream().map(RepositoryChangeEntry::getRepositoryPath).min(Comparator.naturalOrder())
					.orElseThrow(() -> new SolmeRioException("Expected non-empty set of changed paths!"));

			List<RepositoryChangeEntry> entries = changeIndex.getEntries(pathAndRevisions, false);
			boolean entriesContainsFirstPath = entries.stream().map(RepositoryChangeEntry::getRepositoryPath).anyMatch(p -> p.equals(firstPath));
			processChangedEntries(entries, allEntries, entriesContainsFirstPath);
		}
	}

	/**
	 * This method contains the main analysis logic that has to be implemented by
	 * concrete analyzers for {@link RepositoryChangesProcessorBase}.
	 * 
	 * @param entries
	 *            The processed paths with their accumulated delete information and
	 *            the current scheduling timestamp.
	 * @param allEntries
	 *            All changed paths in this commit.
	 * @param containsFirstPath
	 *            If <code>true</code>, <code>entries</code> contain the path that
	 *            sorts first among <code>allEntries</code> (always
	 *            <code>true</code> for an empty commit).
	 */
	protected abstract void processChangedEntries(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries, boolean containsFirstPath) throws SolmeRioException, RepositoryException;

	/** {@inheritDoc} */
	@Override
	public boolean shouldRescheduleOnError() {
		// Errors in this step lead to rescheduling instead of being ignored.
		return true;
	}

}
