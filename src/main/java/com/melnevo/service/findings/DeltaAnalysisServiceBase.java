/*
 * Gives time-range services the list of commits within a range that touched a resource.
 * getRelevantCommits first resolves the actual end commit and walks the first-parent history back
 * to the oldest commit's timestamp. It then expands the uniform path to the architecture-free
 * source paths at both ends of the range, and keeps the commits whose repository log file entries
 * hit one of those paths.
 */
package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

public abstract class DeltaAnalysisServiceBase extends TimeRangeResourceServiceBase {

	/**
	 * Determines and returns the commits between the two given commits that modified the architecture-free source
	 * paths resolved from the given uniform path.
	 */
	protected List<CommitDescriptor> getRelevantCommits(CommitDescriptor oldestCommit,
			CommitDescriptor mostRecentCommit, String uniformPath) throws StorageException {

		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();

		// Finds the first actual commit at or before mostRecentCommit that is not older than the
		// oldest timestamp; without one, the range has no commits.
		Optional<CommitDescriptor> actualEndCommit = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(mostRecentCommit, oldestCommit.getTimestamp());
		if (actualEndCommit.isEmpty()) {
			return Collections.emptyList();
		}

		List<CommitDescriptor> commits = new ArrayList<>(commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(actualEndCommit.get(), oldestCommit.getTimestamp()));
		// Taking the union of the paths at both ends keeps paths that exist at only one end of the
		// range.
		Set<String> uniformPaths = resolveArchitecturePath(oldestCommit, mostRecentCommit, uniformPath);

		RepositoryLogFileIndex logFileIndex = IndexUtils
				.openRepositoryLogFileIndex(getProjectStorageSystem());

		// With exactly one path the index filters by path. The same commit can appear in several
		// file entries, so the results are sorted and deduplicated.
		if (uniformPaths.size() == 1) {
			List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommitsAndPath(commits,
					CollectionUtils.getAny(uniformPaths));

			return logFileEntries.stream().map(CommitAssociatedObjectBase::getCommit).sorted().distinct()
					.collect(Collectors.toList());
		} else {
			Set<CommitDescriptor> result = new HashSet<>();
			// With zero or several paths, all entries for the commits are loaded and filtered in
			// memory. The HashSet removes duplicates, but unlike the single-path branch the result
			// is not sorted.
			List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommits(commits);
			for (RepositoryLogFileEntry logFileEntry : logFileEntries) {
				if (uniformPaths.contains(logFileEntry.getUniformPath())) {
					result.add(logFileEntry.getCommit());
				}
			}
			return new ArrayList<>(result);
		}
	}

	/**
	 * Returns the architecture-free source paths for the given uniform path at both given commits.
	 */
	private Set<String> resolveArchitecturePath(CommitDescriptor oldestCommit, CommitDescriptor mostRecentCommit,
			String uniformPath) throws StorageException {

		return CollectionUtils.unionSet(getArchitectureFreePathsInBranch(oldestCommit, uniformPath),
				getArchitectureFreePathsInBranch(mostRecentCommit, uniformPath));
	}

	/**
	 * Returns the architecture-free source paths for the given uniform path at the specified commit only.
	 */
	private List<String> getArchitectureFreePathsInBranch(CommitDescriptor commit, String uniformPath)
			throws StorageException {
		// Paths are resolved at the commit's own branch and timestamp.
		return new ArrayList<>(ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath,
				getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())));
	}
}
