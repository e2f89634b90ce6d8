package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.resource.compare.DiffInputDescription;
import com.melnevo.service.resource.compare.DiffInputLocation;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for services that provide diff information about the introduction and removal of findings.
 */
public abstract class FindingsIntroductionRemovalServiceBase extends ApiBase {

	/** Creates a {@link TrackedFindingWithDiffInfo} for the given finding. */
	protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding) throws StorageException {
		// Both lookups read the project indexes at the finding's birth and death commits, so each
		// may throw StorageException even when the other would succeed.
		return new TrackedFindingWithDiffInfo(finding, determineCreationInfo(finding), determineRemovalInfo(finding));
	}

	/**
	 * The second field in the pair is true if the introduction was caused by a commit _not_ associated with the
	 * finding.
	 */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding finding) throws StorageException {
		CommitDescriptor birthCommit = finding.getBirthCommit();
		HistoryAccessOption birthHistoryAccess = HistoryAccessOption.readTimestamp(birthCommit.getBranchName(),
				birthCommit.getTimestamp());
		// Reads the finding as it was at its birth commit, because its location may have changed
		// since then and the creation diff must show the original location.
		TrackedFinding initialFinding = openProjectIndex(TrackedFindingsByIdIndex.class, birthHistoryAccess)
				.getValue(finding.getId());
		CCSMAssert.isNotNull(initialFinding, "No corresponding initial finding found at birth commit " + birthCommit +
				" for finding " + finding);

		// determine how the file containing the finding was introduced
		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class, birthHistoryAccess);
		ElementHistoryEntry creationHistoryEntry = historyIndex
				.getHistoryEntry(initialFinding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(creationHistoryEntry);
		// Every path carrying a finding at its birth commit is expected to have a history entry
		// there, so a missing entry fails the assertion.
		return determineCreationInfo(initialFinding, birthCommit, creationHistoryEntry, historyIndex);
	}

	/**
	 * The second field in the pair is true if the introduction was caused by a commit _not_ associated with the
	 * finding.
	 */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding initialFinding,
			CommitDescriptor birthCommit, ElementHistoryEntry creationHistoryEntry,
			ElementHistoryIndex birthHistoryIndex) throws StorageException {
		// The history entry records the last change to the file up to the birth commit. An older
		// timestamp means the file was untouched in that commit, so the finding came from another
		// change.
		if (creationHistoryEntry.getTimestamp() < birthCommit.getTimestamp()) {
			// the file was not changed in the birth commit, so the finding was introduced by another change
			return new Pair<>(null, true);
		}

		if (creationHistoryEntry.getChangeType() == EElementHistoryChangeType.ADD) {
			// file was added in the birth commit, so there is nothing to compare against
			return noDiff();
		}

		DiffInputLocation leftLocation;
		// ORIGIN_CHANGE covers both copies and moves. Only a move gets a diff, taken against the
		// origin path at the origin commit.
		if (EElementHistoryChangeType.ORIGIN_CHANGE.contains(creationHistoryEntry.getChangeType())) {
			if (!isMove(creationHistoryEntry, birthHistoryIndex)) {
				// the origin still exists, so the file is a copy and treated as new
				return noDiff();
			}
			leftLocation = new DiffInputLocation(creationHistoryEntry.getOriginPath(),
					creationHistoryEntry.getOriginCommit());
		} else {
			// compare against the same path in the parent of the birth commit
			leftLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
					resolveParent(birthCommit));
		}

		// Only text regions have a start line. Other locations leave the line null, so the right
		// side has no line to scroll to.
		Integer line = null;
		if (initialFinding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) initialFinding.getLocation()).getRawStartLine();
		}
		DiffInputLocation rightLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
				birthCommit, line);
		return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
	}

	/** Returns (null, false), denoting that no diff should be provided. */
	private static Pair<DiffInputDescription, Boolean> noDiff() {
		return new Pair<>(null, false);
	}

	/**
	 * The origin is read from the index at the birth commit. It counts as moved if it has no entry
	 * there or its last change deleted it; any other state means a copy.
	 */
	private static boolean isMove(ElementHistoryEntry creationHistoryEntry, ElementHistoryIndex birthHistoryIndex)
			throws StorageException {
		ElementHistoryEntry originEntry = birthHistoryIndex.getHistoryEntry(creationHistoryEntry.getOriginPath());
		// origin no longer exists or is a deleted file
		return originEntry == null || originEntry.getChangeType() == EElementHistoryChangeType.DELETE;
	}

	/**
	 * The second field in the pair is true if the removal was caused by a commit _not_ associated with the finding.
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding) throws StorageException {
		// A live finding has no death commit, so no removal diff is built and the flag stays
		// false.
		if (finding.isAlive()) {
			return noDiff();
		}
		CommitDescriptor deathCommit = finding.getDeathCommit();

		// determine how the file containing the finding was removed

		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(deathCommit.getBranchName(), deathCommit.getTimestamp()));
		// Uses the finding's current location, which is the last place it existed before the death
		// commit.
		ElementHistoryEntry removalHistoryEntry = historyIndex.getHistoryEntry(finding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(removalHistoryEntry);
		return determineRemovalInfo(finding, deathCommit, removalHistoryEntry, historyIndex);
	}

	/**
	 * The second field in the pair is true if the removal was caused by a commit _not_ associated with the finding.
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryEntry removalHistoryEntry, ElementHistoryIndex historyIndex) throws StorageException {
		// Same rule as for creation: if the file's last change predates the death commit,
		// something other than an edit to this file removed the finding.
		if (removalHistoryEntry.getTimestamp() < deathCommit.getTimestamp()) {
			// the file was not changed in the death commit, so the finding was removed by another change
			return new Pair<>(null, true);
		}

		Integer line = null;
		if (finding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
		}
		// The left side carries the line because the finding still existed in the parent of the
		// death commit.
		DiffInputLocation leftLocation = new DiffInputLocation(finding.getLocation().getUniformPath(),
				resolveParent(deathCommit), line);

		if (removalHistoryEntry.getChangeType() == EElementHistoryChangeType.EDIT) {
			// direct edit
			return new Pair<>(new DiffInputDescription(leftLocation,
					new DiffInputLocation(finding.getLocation().getUniformPath(), deathCommit)), false);
		}
		// otherwise, check whether the file was renamed or moved in the death commit

		DiffInputLocation renameTarget = findRenameTarget(finding, deathCommit, historyIndex);
		if (renameTarget != null) {
			return new Pair<>(new DiffInputDescription(leftLocation, renameTarget), false);
		}

		return noDiff();
	}

	/**
	 * Finds the file changed in the death commit whose origin is the path of the given finding, i.e. the target of a
	 * rename or move, as a {@link DiffInputLocation}. Returns null if no such file can be found.
	 */
	private DiffInputLocation findRenameTarget(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryIndex historyIndex) throws StorageException {

		// Opened without a history access option; entries are looked up directly by the death
		// commit below.
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		List<RepositoryLogFileEntry> files = logFileIndex.getEntriesByCommit(deathCommit);
		List<String> candidatePaths = new ArrayList<>();
		// Deleted files are skipped because a rename target must still exist after the death
		// commit.
		for (RepositoryLogFileEntry file : files) {
			if (!file.isDeleted()) {
				candidatePaths.add(file.getUniformPath());
			}
		}
		if (candidatePaths.isEmpty()) {
			// no file was added or changed in the death commit, nothing to do here
			return null;
		}

		// The returned list must match candidatePaths position by position, since index i is used
		// to read the path back. Paths without a history entry yield null.
		List<ElementHistoryEntry> historyEntries = historyIndex.getHistoryEntries(candidatePaths);
		for (int i = 0; i < historyEntries.size(); i++) {
			ElementHistoryEntry entry = historyEntries.get(i);
			if (entry == null) {
				continue;
			}
			if (finding.getLocation().getUniformPath().equals(entry.getOriginPath())) {
				// found an entry that was renamed from the removed path.
				return new DiffInputLocation(candidatePaths.get(i), deathCommit);
			}
		}
		return null;
	}

	/** Finding with all needed information to create diffs (if possible) for introduction and removal. */
	@ExportToTypeScript
	public static class TrackedFindingWithDiffInfo extends TrackedFinding {

		private static final long serialVersionUID = 1L;

		/** Diff showing the introduction of the finding, or null if no diff can be provided. */
		@JsonProperty("creationDiff")
		private final @Nullable DiffInputDescription creationDiff;

		/**
		 * Indicates that the finding was introduced by a change other than a change to its file in the birth commit.
		 */
		@JsonProperty("createdByOtherChange")
		private final boolean createdByOtherChange;

		/** Diff showing the removal of the finding, or null if no diff can be provided. */
		@JsonProperty("removalDiff")
		private final @Nullable DiffInputDescription removalDiff;

		/**
		 * Indicates that the finding was removed by a change other than a change to its file in the
		 * {@link TrackedFinding#getDeathCommit() death commit}.
		 */
		@JsonProperty("removedByOtherChange")
		private final boolean removedByOtherChange;

		/**
		 * The Boolean in each pair is unboxed here. Every pair built in this class holds true or
		 * false, never null.
		 */
		public TrackedFindingWithDiffInfo(TrackedFinding trackedFinding,
				Pair<DiffInputDescription, Boolean> creationInfo, Pair<DiffInputDescription, Boolean> removalInfo) {
			super(trackedFinding);
			creationDiff = creationInfo.getFirst();
			createdByOtherChange = creationInfo.getSecond();
			removalDiff = removalInfo.getFirst();
			removedByOtherChange = removalInfo.getSecond();
		}

		public DiffInputDescription getCreationDiff() {
			return creationDiff;
		}

		public boolean isCreatedByOtherChange() {
			return createdByOtherChange;
		}

		public DiffInputDescription getRemovalDiff() {
			return removalDiff;
		}

		public boolean isRemovedByOtherChange() {
			return removedByOtherChange;
		}
	}

}
