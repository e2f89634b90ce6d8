package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.service.testgap.method_history.UserResolvedMethodHistoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ICommitAssociatedObject;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filter for Method and Resource History. In addition to the basic filtering implemented in
 * {@link RepositoryLogFilterBase}, this class also provides filtering methods for method and resource history.
 */
public class ResourceAndMethodHistoryFilter extends RepositoryLogFilterBase {

	/**
	 * Private constructor. Users of this class should use {@link #createFromFilterParam} to create a new instance.
	 */
	private ResourceAndMethodHistoryFilter(RepositoryLogFilter repositoryLogFilterParam,
			CommitAlertIndex commitAlertIndex, String filteringBranchName) {
		// Only the commit types, the commit attribute and the branch exclusion flag are taken from
		// the client filter.
		super(repositoryLogFilterParam.commitTypes, repositoryLogFilterParam.commitAttribute,
				repositoryLogFilterParam.excludeOtherBranches, commitAlertIndex, filteringBranchName);
	}

	/**
	 * Creates a new instance of {@link ResourceAndMethodHistoryFilter}
	 *
	 * @param repositoryLogFilterParam The {@link RepositoryLogFilter} instance containing the parameters specified by
	 *                                 the client.
	 * @param commitAlertIndex         The {@link CommitAlertIndex} instance to use for alert-based filtering.
	 * @param filteringBranchName      The name of the branch being filtered (used for
	 *                                 {@link RepositoryLogFilter#excludeOtherBranches} filtering).
	 */
	public static ResourceAndMethodHistoryFilter createFromFilterParam(RepositoryLogFilter repositoryLogFilterParam,
			CommitAlertIndex commitAlertIndex, String filteringBranchName) {
		// Returns null when there is nothing to filter by type or branch, so callers must handle
		// null as "no filtering".
		if (CollectionUtils.isNullOrEmpty(repositoryLogFilterParam.commitTypes)
				&& !repositoryLogFilterParam.excludeOtherBranches) {
			return null;
		}
		return new ResourceAndMethodHistoryFilter(repositoryLogFilterParam, commitAlertIndex, filteringBranchName);
	}

	/**
	 * Filters a list of {@link UserResolvedMethodHistoryEntry} that are sorted by {@link Comparable}.
	 *
	 * @param entries            The sorted list of entries to filter.
	 * @param repositoryLogIndex A reference to the Repository Log index.
	 * @return The list of entries that have passed the filter, in order.
	 */
	public SortedSet<UserResolvedMethodHistoryEntry> filterMethodHistoryEntries(
			SortedSet<UserResolvedMethodHistoryEntry> entries, RepositoryLogIndex repositoryLogIndex)
			throws StorageException {
		// We don't want non-code commits to appear in a method history.
		commitTypes.add(ECommitType.CODE_COMMIT);

		// Commits are listed in the sorted iteration order of the entries, so position i in both
		// lists refers to the same entry.
		List<CommitDescriptor> commits = CollectionUtils.map(entries, CommitAssociatedObjectBase::getCommit);
		Map<UserResolvedMethodHistoryEntry, RepositoryLogEntryAggregate> methodHistoryToLogEntries = buildEntriesToLogEntriesMap(
				commits, new ArrayList<>(entries), repositoryLogIndex);

		// The TreeSet gives back the sorted order of the surviving entries.
		return new TreeSet<>(filter(methodHistoryToLogEntries));
	}

	/**
	 * Creates a map which maps each {@link UserResolvedMethodHistoryEntry} or {@link RepositoryLogFileHistoryEntry} to
	 * its the corresponding value from the Repository Log.
	 */
	private <T extends Comparable<ICommitAssociatedObject>> Map<T, RepositoryLogEntryAggregate> buildEntriesToLogEntriesMap(
			List<CommitDescriptor> commits, List<T> entries, RepositoryLogIndex repositoryLogIndex)
			throws StorageException {
		// A TreeMap keeps the keys in their natural order, and the filtered result is read from
		// that order.
		Map<T, RepositoryLogEntryAggregate> entriesToLogEntries = new TreeMap<>();
		// Commits without alerts are removed before the index lookup, together with their entries,
		// so both lists stay aligned by position.
		if (commitAttribute != null && commitAttribute == ECommitAttribute.HAS_ALERTS) {
			List<CommitDescriptor> filteredCommits = filterCommitsByAlerts(commits);
			List<T> filteredEntries = new ArrayList<>();
			for (int i = 0, j = 0; i < commits.size() && j < filteredCommits.size(); i++) {
				if (commits.get(i) == filteredCommits.get(j)) {
					filteredEntries.add(entries.get(i));
					j++;
				}
			}
			commits = filteredCommits;
			entries = filteredEntries;
		}

		List<RepositoryLogEntryAggregate> repoLogEntries = repositoryLogIndex.getEntries(commits);
		// Pairs entries and log entries by position. The loop is bounded by the number of log
		// entries, so any extra entries beyond that are dropped.
		for (int i = 0; i < repoLogEntries.size(); i++) {
			entriesToLogEntries.put(entries.get(i), repoLogEntries.get(i));
		}
		return entriesToLogEntries;
	}

	/**
	 * Filters a sorted list of entries.
	 *
	 * @param entries            The unfiltered sorted entries.
	 * @param repositoryLogIndex A reference to the Repository Log index.
	 * @return The list of entries that have passed the filter, in order.
	 */
	public List<RepositoryLogFileHistoryEntry> filterLogFileHistoryEntries(
			List<RepositoryLogFileHistoryEntry> entries, RepositoryLogIndex repositoryLogIndex)
			throws StorageException {
		List<CommitDescriptor> commits = CollectionUtils.map(entries, CommitAssociatedObjectBase::getCommit);
		Map<RepositoryLogFileHistoryEntry, RepositoryLogEntryAggregate> fileHistoryToLogEntries = buildEntriesToLogEntriesMap(
				commits, entries, repositoryLogIndex);

		return filter(fileHistoryToLogEntries);
	}

	/**
	 * Filters a sorted list of entries.
	 *
	 * @return The list of entries that have passed the filter, in order.
	 */
	private <T> List<T> filter(Map<T, RepositoryLogEntryAggregate> fileHistoryToLogEntries) {
		// Removing from values() removes the matching map entries too, so the filters drop keys
		// through the values view.
		removeCommitsFromUnmatchedTypes(fileHistoryToLogEntries.values());
		excludeCommitsOfOtherBranches(fileHistoryToLogEntries.values());

		// The surviving keys come back in the map's sorted order.
		return new ArrayList<>(fileHistoryToLogEntries.keySet());
	}

	/**
	 * Filters the commits so that only commits with alerts remain.
	 */
	private List<CommitDescriptor> filterCommitsByAlerts(List<CommitDescriptor> commits)
			throws StorageException {
		List<CommitDescriptor> filteredCommits = new ArrayList<>();
		// The alert list is read by the same index as commits. A null element means the commit has
		// no alert record and is skipped; only a count above zero keeps the commit.
		List<CommitAlerts> commitAlerts = commitAlertIndex.getEntries(commits);

		for (int i = 0; i < commitAlerts.size(); i++) {
			if (commitAlerts.get(i) != null && commitAlerts.get(i).getAlertCount() > 0) {
				filteredCommits.add(commits.get(i));
			}
		}

		return filteredCommits;
	}

}
