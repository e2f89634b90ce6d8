package org.solmerio.engine.index.repository.history;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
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
import org.solmerio.engine.index.repository.RepositoryLogFileChurn;
import org.solmerio.engine.index.repository.RepositoryLogFileChurnIndex;
import org.solmerio.engine.index.repository.history.match.CloneBasedElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.IElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.NameBasedElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.RepositoryBasedElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This step stores information about element history. These are fragments of
 * each file's history along a chain of commits.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ElementHistoryUpdater extends AnalysisStepBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * {@link ElementHistoryIndex} used to read previous entries and update
	 * changes.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	/**
	 * {@link RepositoryLogFileChurnIndex} used to store information about
	 * churn.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileChurnIndex repositoryLogFileChurnIndex;

	/** {@link PathByNameIndex} used to read previous entries. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathByNameIndex pathIndex;

	/** {@link CloneChunkByPathIndex} of the current revision. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathIndexHead;

	/** {@link CloneChunkByPathIndex} used to read previous entries. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByPathIndex byPathIndexParent;

	/** {@link CloneChunkByHashIndex} used to read previous entries. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByHashIndex byHashIndexParent;

	/** {@link ProjectRepositoryChangeIndex} used to read the change entries. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectRepositoryChangeIndex changeIndex;

	/** {@link ProjectRepositoryChangeIndex} delta used to filter list of changes */
	@DeltaSource(ProjectRepositoryChangeIndex.class)
	private KeyDelta changeDelta;

	/** A list of all matchers being used for history heuristics. */
	private final List<IElementHistoryMatcher> matchers = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {

		// With no changes the step returns before registering matchers, and it also writes no
		// churn entry for this commit.
		List<RepositoryChangeEntry> changeEntries = getChangeEntries();
		if (changeEntries.isEmpty()) {
			// If there are no changes relevant to the history, do nothing
			return;
		}

		// Matcher order sets precedence: each matcher removes the paths it matched from
		// addedPaths, so later matchers see only what earlier ones left. The repository-based
		// matcher always runs first.
		matchers.add(
				new RepositoryBasedElementHistoryMatcher(changeIndex, changeDelta));

		// These matchers compare against the parent revision, so they are registered only when a
		// first parent exists.
		if (getSchedulingCommit() instanceof ParentedCommitDescriptor parentedCommit
				&& parentedCommit.getFirstParentCommit() != null) {
			matchers.add(new NameBasedElementHistoryMatcher(pathIndex,
					byPathIndexHead, byPathIndexParent, parentedCommit));

			matchers.add(new CloneBasedElementHistoryMatcher(byPathIndexHead,
					byHashIndexParent));
		}

		Set<String> addedPaths = new HashSet<>();
		Set<String> deletedPaths = new HashSet<>();
		PairList<String, ElementHistoryEntry> values = new PairList<>();

		// Must run before the heuristics, because it fills the added and deleted sets they work
		// on.
		extractAddedAndDeletedPaths(addedPaths, deletedPaths, changeEntries, values);

		applyHistoryMatchingHeuristics(addedPaths, deletedPaths, values);

		elementHistoryIndex.insertAndMergeHistoryEntries(values);
		// Churn is aggregated from the same entries just written, so it reflects EDIT, MOVE, COPY,
		// ADD and DELETE alike.
		repositoryLogFileChurnIndex
				.setEntry(RepositoryLogFileChurn.aggregate(getSchedulingCommit(), values));
	}

	/**
	 * Returns the repository change entries for all keys that were added,
	 * changed or deleted in the change delta.
	 */
	private List<RepositoryChangeEntry> getChangeEntries() throws StorageException {
		// Deleted delta keys are looked up as well, so every path and revision touched by the
		// delta is considered.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		pathAndRevisions.addAll(RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getDeletedKeysAsStrings()));

		return changeIndex.getEntries(pathAndRevisions, false);
	}

	/**
	 * Sorts the change entries into added and deleted paths and stores history
	 * entries for edits, based on the last known history entry of each path.
	 */
	private void extractAddedAndDeletedPaths(Set<String> addedPaths,
			Set<String> deletedPaths, List<RepositoryChangeEntry> changeEntries,
			PairList<String, ElementHistoryEntry> values) throws StorageException {

		List<String> changedPaths = CollectionUtils.map(changeEntries,
				RepositoryChangeEntry::getRepositoryPath);

		// Aligned by position with changeEntries. An entry is null when the path has no recorded
		// history.
		List<@Nullable ElementHistoryEntry> lastEntries = elementHistoryIndex
				.getHistoryEntries(changedPaths);

		// Computed once for the whole commit. On merge commits every sequence check below is
		// skipped.
		boolean mergeCommit = isMergeCommit(getSchedulingCommit());

		for (int i = 0; i < changeEntries.size(); i++) {
			RepositoryChangeEntry changeEntry = changeEntries.get(i);
			ElementHistoryEntry historyEntry = lastEntries.get(i);

			handleChangeEntry(addedPaths, deletedPaths, values, changeEntry,
					historyEntry, mergeCommit);
		}
	}

	/**
	 * Handles a single change entry. Unexpected sequences of change types are
	 * logged for non-merge commits.
	 */
	private void handleChangeEntry(Set<String> addedPaths, Set<String> deletedPaths,
			PairList<String, ElementHistoryEntry> values,
			RepositoryChangeEntry changeEntry, ElementHistoryEntry historyEntry,
			boolean mergeCommit) {

		String path = changeEntry.getRepositoryPath();
		EElementHistoryChangeType lastChange = null;

		if (historyEntry != null) {
			lastChange = historyEntry.getChangeType();
		}

		switch (changeEntry.getChangeType()) {
		case ADD:
			// An ADD is expected only for an unseen or deleted path. Re-adding a live path is
			// logged only as a warning.
			if (!mergeCommit && (EElementHistoryChangeType.ADD == lastChange
					|| EElementHistoryChangeType.EDIT == lastChange
					|| EElementHistoryChangeType.MOVE == lastChange
					|| EElementHistoryChangeType.COPY == lastChange)) {
				logUnexpectedChangeTypeError(Level.WARN, path, historyEntry,
						changeEntry);
			}
			// No entry yet, because the matchers may still turn this path into a MOVE or COPY.
			addedPaths.add(path);
			break;
		case DELETE:
			// Deleting a path that is unknown or already deleted is logged as an error, but the
			// deletion is still recorded.
			if (!mergeCommit && (lastChange == null
					|| lastChange == EElementHistoryChangeType.DELETE)) {
				logUnexpectedChangeTypeError(Level.ERROR, path, historyEntry,
						changeEntry);
			}
			// Never removed later: a path that turns out to be a move origin still gets its own
			// DELETE entry.
			deletedPaths.add(path);
			break;
		case EDIT:
			// Edits are written immediately with the scheduling commit and are never passed to the
			// matchers.
			values.add(changeEntry.getRepositoryPath(),
					new ElementHistoryEntry(EElementHistoryChangeType.EDIT,
							getSchedulingCommit()));
			if (!mergeCommit && (lastChange == null
					|| lastChange == EElementHistoryChangeType.DELETE)) {
				logUnexpectedChangeTypeError(Level.ERROR, path, historyEntry,
						changeEntry);
			}
			break;
		default:
			// Any change type other than ADD, DELETE or EDIT aborts the whole step.
			throw new AssertionError(
					"RepositoryChangeEntry should not contain "
							+ changeEntry.getChangeType() + " entries!");
		}
	}

	/** Checks if a commit is a merge commit. */
	private static boolean isMergeCommit(CommitDescriptor commit) {
		if (commit instanceof ParentedCommitDescriptor parentedCommitDescriptor) {
			// A commit with a single parent whose branch name differs also counts as a merge.
			// Example: a commit on "feature" whose only parent is on "main".
			if (parentedCommitDescriptor.getParentCommits().size() > 1) {
				// If the commit has multiple parents, it's a merge commit
				return true;
			}
			if (!parentedCommitDescriptor.getParentCommits().isEmpty()) {
				// If the commit has a single parent but is on a different branch, it's
				// also treated as a merge commit
				return !commit.getBranchName().equals(
						parentedCommitDescriptor.getParentCommits().get(0).getBranchName());
			}
		}
		// Commits without parents, or without parent information, are never treated as merges.
		return false;
	}

	/** Logs an error or warning due to an unexpected previous content state. */
	private static void logUnexpectedChangeTypeError(Level level, String path,
			ElementHistoryEntry previousChange, RepositoryChangeEntry currentChange) {

		String message;
		if (previousChange != null) {
			message = "Obtained " + currentChange.getChangeType() + " after "
					+ previousChange.getChangeType() + " in commit "
					+ previousChange.getCommit() + " for path ";
		} else {
			message = "Obtained " + currentChange.getChangeType()
					+ " for previously unseen path ";
		}
		LOGGER.log(level,
				message + path + ". Check for potential overlap of repository connectors");
	}

	/** Apply all registered matching heuristics. */
	private void applyHistoryMatchingHeuristics(Set<String> addedPaths,
			Set<String> deletedPaths, PairList<String, ElementHistoryEntry> values)
			throws StorageException {

		CommitDescriptor commit = getSchedulingCommit();
		// For non-parented commits no matching happens, and every added path becomes a plain ADD.
		if (commit instanceof ParentedCommitDescriptor parentedCommit) {
			for (IElementHistoryMatcher matcher : matchers) {
				Map<String, String> result = matcher.match(addedPaths);

				for (Map.Entry<String, String> entry : result.entrySet()) {
					String originPath = entry.getValue();
					String currentPath = entry.getKey();

					// A self-match is dropped and the path stays in addedPaths, so it is still
					// recorded as ADD.
					if (originPath.equals(currentPath)) {
						LOGGER.warn("Element " + originPath
								+ " was matched to itself! The entry will be ignored.");
						continue;
					}

					// MOVE if the origin was deleted in this commit, otherwise COPY. Several added
					// paths matched to the same deleted origin all become MOVEs.
					boolean isMove = deletedPaths.contains(originPath);

					EElementHistoryChangeType changeType = isMove
							? EElementHistoryChangeType.MOVE
							: EElementHistoryChangeType.COPY;

					// The origin is always taken from the first parent, even on merge commits.
					values.add(currentPath, new ElementHistoryEntry(originPath,
							parentedCommit.getFirstParentCommit(), parentedCommit, changeType));

					// Removing the path keeps later matchers from matching it again and keeps it
					// from being written as ADD below.
					addedPaths.remove(currentPath);
				}
			}
		}

		// Only paths that no matcher claimed reach this point.
		for (String added : addedPaths) {
			values.add(added, new ElementHistoryEntry(EElementHistoryChangeType.ADD, commit));
		}
		// Deleted paths get DELETE entries even when they served as a move origin above.
		for (String deleted : deletedPaths) {
			values.add(deleted,
					new ElementHistoryEntry(EElementHistoryChangeType.DELETE, commit));
		}
	}

}
