package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class to provide convenience methods for obtaining {@link RepositoryLogEntry} objects for a given
 * {@link CommitDescriptor}.
 */
public class RepositoryLogIndexUtils {

	/**
	 * Utility class to consolidate the number of parameters needed for convenience.
	 */
	public static class RepositoryLogIndexQueryParameters {
		private final RepositoryLogIndex index;
		private final RepositoryLogFilter repositoryLogFilter;
		private final CommitDescriptorIndex commitDescriptorIndex;

		public RepositoryLogIndexQueryParameters(RepositoryLogIndex index, RepositoryLogFilter repositoryLogFilter,
                                                 CommitDescriptorIndex commitDescriptorIndex) {
			this.index = index;
			this.repositoryLogFilter = repositoryLogFilter;
			this.commitDescriptorIndex = commitDescriptorIndex;
		}
	}

	/** Utility Class for collecting {@link RepositoryLogEntryAggregate}s according to filter criteria. */
	private static class FilteredRepositoryLogEntriesCollector {
		/**
		 * Caps preallocation so a very large requested count, for example Integer.MAX_VALUE, does
		 * not allocate a huge array up front.
		 */
		private static final int MAX_INITIAL_RESULT_ARRAY_SIZE = 1000;

		/** Repository log index used to fetch the log entries. */
		private final RepositoryLogIndex repositoryLogIndex;

		/** The filter to identify applicable {@link RepositoryLogEntry}s. */
		private final RepositoryLogFilter repositoryLogFilter;

		/** Result aggregator {@link List} of {@link ParentedCommitDescriptor}s without corresponding {@link RepositoryLogEntry}s. */
		private final List<ParentedCommitDescriptor> openCommits;
		/** Result aggregator {@link List} of {@link RepositoryLogEntryAggregate}s which will finally be queried. */
		private final List<RepositoryLogEntryAggregate> result;

		/** Scanner instance for the commit history. */
		private final CommitDescriptorIndex.CommitHistoryScanner commitHistoryScanner;

		/** Boundary of actually persisted commit history. */
		private final long commitHistoryStart;

		/** Amount of commits to obtain. */
		private final int numberOfCommits;

		/** Flag. <code>true</code> if timestamp frame is time span between start point and actual head commit, <code>false</code> else. */
		private final boolean preserveNewer;

		/**
		 * @param numberOfCommits Maximum number of commits to return from index at the end of operation.
		 * @param timestamp Timestamp of commit to which commit histories will be determined. <code>-1</code> for default value.
		 * @param commit The {@link CommitDescriptor} for which the corresponding {@link ParentedCommitDescriptor}s will be calculated.
		 * @param queryParameters        Convenience object. Contains parameters of class which do not vary per call of this method.
		 * @param preserveNewer 	Flag. <code>true</code> if timestamp frame is time span between start point and actual head commit, <code>false</code> else.
		 * @throws StorageException Surfaces file read problems. Related to {@link RepositoryLogIndex} and {@link CommitDescriptorIndex}.
		 */
		private FilteredRepositoryLogEntriesCollector(int numberOfCommits, long timestamp, CommitDescriptor commit,
                                                      RepositoryLogIndexQueryParameters queryParameters, boolean preserveNewer)
				throws StorageException {
			repositoryLogIndex = queryParameters.index;
			repositoryLogFilter = queryParameters.repositoryLogFilter;

			// Holds commits found by the scanner that have not yet been looked up in the log
			// index.
			openCommits = new ArrayList<>(Math.min(numberOfCommits, MAX_INITIAL_RESULT_ARRAY_SIZE));
			result = new ArrayList<>(Math.min(numberOfCommits, MAX_INITIAL_RESULT_ARRAY_SIZE));

			this.numberOfCommits = numberOfCommits;
			commitHistoryStart = repositoryLogIndex.getOldestTimestamp();
			this.preserveNewer = preserveNewer;
			CommitDescriptor queriedCommit = commit;
			// A head commit is replaced by the newest logged timestamp on the same branch, giving
			// the scanner a concrete point to start from.
			if (queriedCommit.isHeadCommit()) {
				long newestRepositoryTimestamp = repositoryLogIndex.getNewestTimestamp();
				// A newest timestamp of 0 means the log is empty.
				if (newestRepositoryTimestamp == 0) {
					// no log available, use the current time
					newestRepositoryTimestamp = System.currentTimeMillis();
				}
				queriedCommit = new CommitDescriptor(commit.getBranchName(), newestRepositoryTimestamp);
			}
			commitHistoryScanner = queryParameters.commitDescriptorIndex.getCommitHistoryCollector(queriedCommit);
			performInitialCommitHistoryScan(timestamp, queriedCommit);
		}

		/**
		 * Perform very first scan onto commit history.
		 * @param endTimestamp time range boundary, exclusive.
		 * @param commit the {@link CommitDescriptor} for which the corresponding {@link ParentedCommitDescriptor}s will be calculated.
		 * @throws StorageException Surfaces file read problems. Related to {@link RepositoryLogIndex} and {@link CommitDescriptorIndex}.
		 */
		private void performInitialCommitHistoryScan(
				long endTimestamp, CommitDescriptor commit) throws StorageException {

			// get end or begin depending on the preserveNewer flag
			long commitHistoryEndOrStart;
			// -1 selects the default boundary of one millisecond after the queried commit.
			if (endTimestamp != -1) {
				commitHistoryEndOrStart = endTimestamp;
			} else {
				commitHistoryEndOrStart = commit.getTimestamp() + 1;
			}

			// Covers the distance back to the boundary plus one day. For example, a boundary five
			// days before the commit gives six days. The default boundary gives one day minus one
			// millisecond.
			long initialRange = commit.getTimestamp() - commitHistoryEndOrStart + TimeUnit.DAYS.toMillis(1);
			commitHistoryScanner.scanTimeRange(initialRange, (parentedCommit) -> {
				// With preserveNewer only commits strictly older than the boundary are kept. The
				// default boundary of commit time plus one therefore includes the queried commit
				// itself.
				if (preserveNewer && parentedCommit.getTimestamp() < commitHistoryEndOrStart) {
					openCommits.add(parentedCommit);
				}

				// Otherwise only commits strictly newer than the boundary are kept.
				if (!preserveNewer && parentedCommit.getTimestamp() > commitHistoryEndOrStart) {
					openCommits.add(parentedCommit);
				}
			});

			addLogEntriesForCommits();
		}

		/**
		 * Takes commits from {@link #openCommits}, queries corresponding {@link RepositoryLogEntryAggregate}s and adds
		 * them to {@link #result}.
 		 */
		private void addLogEntriesForCommits() throws StorageException {
			if (openCommits.isEmpty()) {
				return;
			}
			// Assumes the returned entries line up by position with openCommits.
			List<RepositoryLogEntryAggregate> entries = repositoryLogIndex.getEntries(openCommits);

			for (int i = 0; i < entries.size(); i++) {
				RepositoryLogEntryAggregate entry = entries.get(i);
				if (repositoryLogFilter.includeInResults(entry)) {
					// Replaces the entry's commit with the parented descriptor from the history
					// scan.
					entry.setCommit(openCommits.get(i));
					result.add(entry);
				}
			}
			// Cleared so the next round queries only newly scanned commits.
			openCommits.clear();
		}

		/**
		 * Keep scanning the commit history with doubling time ranges until sufficient commit history has been found.
		 * After that query index store and apply filtering on query result.
		 * @return List of {@link RepositoryLogEntryAggregate}s fulfilling the requirements of {@link #numberOfCommits}.
		 * @throws StorageException Signals problems surfacing by index access.
		 */
		public List<RepositoryLogEntryAggregate> getLogEntries() throws StorageException {
			// The range doubles each round to 2, 4, 8 … days, so sparse histories need only
			// logarithmically many scans.
			long timeRange = TimeUnit.DAYS.toMillis(1);
			// Filtering can discard scanned commits, so scanning resumes until the result is full
			// or history runs out.
			while (!finishedCommitHistoryScan()) {
                while (!scannedSufficientCommitHistory()) {
                    timeRange *= 2;
                    commitHistoryScanner.scanTimeRange(timeRange, openCommits::add);
                }
				addLogEntriesForCommits();
			}
			return result;
		}

		/** Check if we have finished the commit history scan, that is,
		 * 1) result is full, 2) commit history start has been reached or 3) when going into the future.
		 * @return true if any of these conditions is fulfilled, else false
		 */
		private boolean finishedCommitHistoryScan() {
			// Without preserveNewer this is always true, so only the initial scan contributes.
			return result.size() >= numberOfCommits || commitHistoryScanner.getLowerTimestampBoundary() < commitHistoryStart || !preserveNewer;
		}

		/** Check if sufficient commit history has been captured. That is
		 * a) the open commits are sufficient to fulfill numberOfCommits
		 * b) the commit history collection is finished (cf. finished commit history scan)
		 * @return true if sufficient, else false
		 */
		private boolean scannedSufficientCommitHistory() {
			// For example, with 50 commits requested and 30 already accepted, 20 open commits are
			// enough to stop widening the range.
			return (openCommits.size() >= numberOfCommits - result.size() || finishedCommitHistoryScan());
		}
	}

	/**
	 * Provides an amount of {@link RepositoryLogEntry}s taking commit history and commit filters into account.
	 * @param numberOfCommits Maximum number of commits to return from index at the end of operation.
	 * @param timestamp Timestamp of commit to which commit histories will be determined. <code>-1</code> for default value.
	 * @param commit The {@link CommitDescriptor} for which the corresponding {@link ParentedCommitDescriptor}s will be calculated.
	 * @param queryParameters		Convenience object. Contains parameters which do not vary per call of this method.
	 * @param preserveNewer        	Flag. If set to <code>true</code> return numberOfCommits newest, else oldest commits.
	 * @throws StorageException            surfaces problems from index store/file reading.
	 * @return a {@link List} of {@link RepositoryLogEntry}s, sorted, sized <= numberOfCommits.
	 */
	public static List<RepositoryLogEntry> obtainEntriesForCommitStream(int numberOfCommits, long timestamp,
                                                                        CommitDescriptor commit, RepositoryLogIndexQueryParameters queryParameters, boolean preserveNewer)
			throws StorageException {
		FilteredRepositoryLogEntriesCollector logEntriesCollector = new FilteredRepositoryLogEntriesCollector(
				numberOfCommits, timestamp, commit, queryParameters, preserveNewer);

		// The collector may gather more than requested, since a round can add several entries.
		return sortAndTruncateResult(logEntriesCollector.getLogEntries(), numberOfCommits, preserveNewer);
	}

    /**
	 * Provides a number of {@link RepositoryLogEntry}s taking commit history and commit filters into account
	 * and returns commits newer than the startTimestamp.
	 * @param numResults Maximum number of commits to return from index at the end of operation.
	 * @param startTimestamp Timestamp of commit from which on commit history will be determined.
	 * @param historyOriginCommit The {@link CommitDescriptor} for which the corresponding {@link ParentedCommitDescriptor}s will be calculated.
	 * @param queryParameters		Convenience object. Contains parameters which do not vary per call of this method.
	 * @throws StorageException            surfaces problems from index store/file reading.
	 * @return a {@link List} of {@link RepositoryLogEntry}s, sorted, sized <= numResults.
	 */
	public static List<RepositoryLogEntry> obtainEntriesNewerForProgressRepresentation(int numResults,
                                                                                       long startTimestamp,
                                                                                       CommitDescriptor historyOriginCommit,
																					   RepositoryLogIndexQueryParameters queryParameters)
			throws StorageException {
		List<ParentedCommitDescriptor> relevantCommits = queryParameters.commitDescriptorIndex.getCommitHistory(historyOriginCommit,
				startTimestamp);
		List<RepositoryLogEntryAggregate> fullResult = queryParameters.repositoryLogFilter.
				filter(queryParameters.index.getEntries(relevantCommits));
		// false keeps the first numResults entries of the sorted list.
		return sortAndTruncateResult(fullResult, numResults, false);
	}

	/**
	 * Provides an amount of {@link RepositoryLogEntry}s taking commit history and commit filters into account.
	 * @param startTimestamp Timestamp of commit from which on commit history will be determined.
	 * @param endTimestamp Timestamp of commit to which on commit history will be determined, exclusive.
	 * @param historyOriginCommit The {@link CommitDescriptor} for which the corresponding {@link ParentedCommitDescriptor}s will be calculated.
	 * @param queryParameters		Convenience object. Contains parameters which do not vary per call of this method.
	 * @throws StorageException surfaces problems from index store/file reading.
	 * @return a sorted {@link List} of {@link RepositoryLogEntry}s.
	 */
	public static List<RepositoryLogEntry> obtainEntriesBetween(
			long startTimestamp, long endTimestamp,
			CommitDescriptor historyOriginCommit,
			RepositoryLogIndexQueryParameters queryParameters) throws StorageException {

		List<ParentedCommitDescriptor> commits =
				queryParameters.commitDescriptorIndex.getCommitHistory(historyOriginCommit, startTimestamp);

		// Makes endTimestamp exclusive.
		commits.removeIf(commit -> commit.getTimestamp() >= endTimestamp);

		// Integer.MAX_VALUE disables truncation, so this only sorts.
		return sortAndTruncateResult(
				queryParameters.repositoryLogFilter.filter(queryParameters.index.getEntries(commits))
				, Integer.MAX_VALUE, true);
	}

	/**
	 * Prepare result of log collection. The entries are sorted and, if there are more than numResults, truncated to
	 * numResults entries, keeping the entries at the end of the sorted list if preserveNewer is set, else those at
	 * the start.
	 * @param input The log entries to sort and truncate.
	 * @param numResults Number of intended {@link RepositoryLogEntry}s in output.
	 * @param preserveNewer Flag whether to preserve the newer or older entries since the intended count.
	 * @return Sorted, size-optimized (&lt;=#numResults), {@link RepositoryLogEntry} list.
	 */
	private static List<RepositoryLogEntry> sortAndTruncateResult(List<RepositoryLogEntryAggregate> input,
                                                                  int numResults, boolean preserveNewer) {

		List<RepositoryLogEntry> result = CollectionUtils.sort(CollectionUtils.map(input,
                RepositoryLogEntryAggregate::toAggregateLogEntryWithMultipleRepositories));

		// Only this branch copies; the other branches return subList views of the sorted list.
		if (result.size() <= numResults) {
			return new ArrayList<>(result);
		} else if (preserveNewer) {
			// For example, 120 entries with numResults 100 keep positions 20 to 119.
			return result.subList(result.size() - numResults, result.size());
		}

		return result.subList(0, numResults);
	}
}
