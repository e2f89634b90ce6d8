/*
 * Builds the churn data for a set of commits. Log entries for the commits are read, reduced to
 * their primary repository, given resolved users, filtered by the caller's filter and sorted. The
 * surviving commits then drive both the finding churn count lookup and the move/copy detection.
 * addParentCommitInformation runs in between and swaps each remaining entry's commit for the
 * parented descriptor from the commit index, so the order of these steps matters.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.LogEntryMoveDetector;
import com.melnevo.service.commits.RepositoryLogFilter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utils for {@link RepositoryChurnService.RepositoryChurn}
 *
 * @see RepositoryChurnService
 */
public class RepositoryChurnServiceUtils {

	/**
	 * Returns a RepositoryChurn pairing the move-annotated log entries with the churn counts of
	 * the same filtered commits; commits dropped by the filter contribute to neither.
	 */
	public static RepositoryChurnService.RepositoryChurn getRepositoryLogEntriesForCommits(RepositoryLogFilter repositoryLogFilter,
			List<? extends CommitDescriptor> commits, CommitResolvingStorageSystem storageSystem,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		FindingChurnCountIndex findingChurnCountIndex = storageSystem
				.openProjectIndex(FindingChurnCountIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		RepositoryLogIndex repositoryLogIndex = storageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		// A null entry from the index stays null instead of being converted to an aggregate entry.
		List<RepositoryLogEntry> repositoryLogEntries = CollectionUtils
				.map(repositoryLogIndex.getEntries(commits),
						entry -> Optional.ofNullable(entry)
								.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryRepository).orElse(null));

		List<UserResolvedRepositoryLogEntry> logEntries = UserResolveUtils
				.resolveRepositoryLogEntryUsers(repositoryLogEntries, userAliasLookup);

		List<UserResolvedRepositoryLogEntry> filteredLogEntries = repositoryLogFilter.filter(logEntries);
		// Sorted in place by the entries' natural order, so the list returned by the filter has to
		// be mutable; the commit list below inherits this order.
		Collections.sort(filteredLogEntries);

		List<CommitDescriptor> filteredCommits = CollectionUtils.map(filteredLogEntries, CommitAssociatedObjectBase::getCommit);

		// Must run after filteredCommits is built: it overwrites each entry's commit with a
		// parented descriptor, while filteredCommits keeps the descriptors taken before that.
		addParentCommitInformation(storageSystem, filteredLogEntries, filteredCommits);

		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(filteredCommits);

		// Move detection sees the entries with parent information already attached.
		return new RepositoryChurnService.RepositoryChurn(
				LogEntryMoveDetector.detectCopiedOrMovedFiles(filteredLogEntries, storageSystem),
				findingChurnCounts);
	}

	private static void addParentCommitInformation(ProjectStorageSystem projectStorageSystem,
												   List<UserResolvedRepositoryLogEntry> logEntries, List<CommitDescriptor> commits) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex.getCommits(commits);
		// Pairs entries and parented commits by position, so it relies on the commit index
		// returning them in the order of the requested commits.
		CollectionUtils.forEach(logEntries, parentedCommits, CommitAssociatedObjectBase::setCommit);
	}

}
