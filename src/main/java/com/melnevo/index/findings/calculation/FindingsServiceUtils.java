package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Utilities of the findings services: reading tracked findings and finding churn. */
public class FindingsServiceUtils {

	/**
	 * Returns the tracked findings of the files at or below the uniform path (all files for the empty path), by
	 * uniform path. Findings of architectures are stored under the architecture's uniform path, so architecture scopes
	 * are covered by the same lookup.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption, String uniformPath) throws StorageException {
		TrackedFindingsIndex index = storageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		String path = uniformPath == null ? "" : uniformPath;
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		PairList<String, List<TrackedFinding>> result = new PairList<>();
		for (var entry : index.getEntriesStartingWith(path)) {
			String filePath = entry.getFirst();
			if (path.isEmpty() || filePath.equals(path) || filePath.startsWith(path + "/")) {
				result.add(filePath, new ArrayList<>(entry.getSecond()));
			}
		}
		return result;
	}

	/** Returns the combined churn of the commits (in the given order), or null if none of them has churn. */
	public static @Nullable FindingChurnList getFindingChurnListForCommits(List<CommitDescriptor> commits,
			FindingChurnListIndex churnListIndex) throws StorageException {
		List<CommitDescriptor> sortedCommits = CollectionUtils.sort(commits);
		List<FindingChurnList> churns = new ArrayList<>(churnListIndex.getEntries(sortedCommits));
		churns.removeIf(Objects::isNull);
		if (churns.isEmpty()) {
			return null;
		}
		return FindingChurnList.combine(churns);
	}

	/** Returns the combined churn of the commits of the issue. */
	public static Optional<FindingChurnList> getFindingChurnForIssue(MelnevoIssue.MelnevoIssueId issueId,
			FindingChurnListIndex churnListIndex, RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {
		return Optional.ofNullable(getFindingChurnListForCommits(mappingIndex.getCommitsForIssue(issueId),
				churnListIndex));
	}

	/**
	 * Returns the churn of the issue without the findings blacklisted at the head of the branch. With
	 * removeResolvedFindings, the findings resolved since are dropped as well.
	 */
	public static Optional<FindingChurnList> getBlacklistAwareFindingChurnForIssue(ProjectStorageSystem storageSystem,
			MelnevoIssue.MelnevoIssueId issueId, String branch, RepositoryCommitIssueMappingIndex mappingIndex,
			boolean removeResolvedFindings) throws StorageException {
		Optional<FindingChurnList> churn = getFindingChurnForIssue(issueId,
				storageSystem.openProjectIndex(FindingChurnListIndex.class, null), mappingIndex);
		if (churn.isEmpty()) {
			return churn;
		}
		FindingsBlacklistFilter filter = new FindingsBlacklistFilter(EBlacklistingOption.EXCLUDED,
				FindingsBlacklistFilter.getBlacklist(storageSystem, HistoryAccessOption.readHead(branch)));
		FindingChurnList churnList = churn.get();
		FindingChurnList filtered = new FindingChurnList(churnList.getCommit(),
				filter.applyBlacklistFilter(churnList.getAddedFindings()).getFindings(),
				filter.applyBlacklistFilter(churnList.getFindingsInChangedCode()).getFindings(),
				filter.applyBlacklistFilter(churnList.getRemovedFindings()).getFindings());
		if (removeResolvedFindings) {
			updateDeathCommitsAndLocations(storageSystem, branch, filtered);
			filtered.removeResolvedFindings();
		}
		return Optional.of(filtered);
	}

	/** Updates the death commits and locations of the churn's findings to the head of the branch. */
	public static void updateDeathCommitsAndLocations(ProjectStorageSystem storageSystem, String branch,
			FindingChurnList churnList) throws StorageException {
		TrackedFindingsByIdIndex index = storageSystem.openProjectIndex(TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readHead(branch));
		index.updateDeathCommits(churnList.getAddedFindings());
		index.updateDeathCommits(churnList.getFindingsInChangedCode());
		index.updateDeathCommits(churnList.getRemovedFindings());
	}
}
