package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Detects copies and moves within a commit and corrects the file counts of UserResolvedRepositoryLogEntries by the
 * number of moved and copied files. For example, when a commit adds a file whose origin file is deleted in the same
 * commit, we count this as a move.
 */
public class LogEntryMoveDetector {

	/**
	 * Takes UserResolvedRepositoryLogEntries as input and counts the number of copied and moved files for each commit.
	 */
	public static List<UserResolvedRepositoryLogEntry> detectCopiedOrMovedFiles(
			List<UserResolvedRepositoryLogEntry> inputEntries, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {

		// One output entry is produced per input entry, in input order.
		List<UserResolvedRepositoryLogEntry> result = new ArrayList<>();
		List<CommitDescriptor> allCommits = CollectionUtils.map(inputEntries, CommitAssociatedObjectBase::getCommit);
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(projectStorageSystem);

		// Log file entries for all commits are fetched in a single query and then grouped by
		// commit, avoiding one index query per entry.
		Map<CommitDescriptor, List<RepositoryLogFileEntry>> commitToLogFileEntriesMap =
				logFileIndex.getEntriesByCommits(allCommits).stream()
						.collect(Collectors.groupingBy(CommitAssociatedObjectBase::getCommit));

		for (UserResolvedRepositoryLogEntry simpleLogEntry : inputEntries) {
			CommitDescriptor logEntryCommit = simpleLogEntry.getCommit();

			List<RepositoryLogFileEntry> logEntriesForCommit = commitToLogFileEntriesMap.get(logEntryCommit);
			if (logEntriesForCommit == null) {
				// No log file entries for this commit, so the entry is kept unchanged
				result.add(simpleLogEntry);
				continue;
			}
			// The history index is read at the commit's own branch and timestamp, so origin
			// information reflects the state at that commit.
			ElementHistoryIndex historyIndex = projectStorageSystem
					.openProjectIndex(ElementHistoryIndex.class,
							HistoryAccessOption.readTimestamp(logEntryCommit.getBranchName(),
									logEntryCommit.getTimestamp()));
			List<RepositoryLogFileHistoryEntry> logFileEntriesForCommit =
					RepositoryLogFileUtils.augmentWithHistoryInformation(logEntriesForCommit, historyIndex);
			result.add(detectCopiesOrMovesForSingleCommit(simpleLogEntry, logFileEntriesForCommit));
		}
		return result;
	}

	private static UserResolvedRepositoryLogEntry detectCopiesOrMovesForSingleCommit(
			UserResolvedRepositoryLogEntry singleCommitEntry, List<RepositoryLogFileHistoryEntry>
			logFileEntriesForCommit) {
		SingleLogEntryMoveInfo singleFileMoveInfo = goThroughFileHistory(logFileEntriesForCommit);

		// Moves and copies are counted separately because they correct different totals below.
		int movedFiles = countFilesWithTypes(singleFileMoveInfo,
				CollectionUtils.asHashSet(EElementHistoryChangeType.MOVE));
		int copiedFiles = countFilesWithTypes(singleFileMoveInfo,
				CollectionUtils.asHashSet(EElementHistoryChangeType.COPY));

		// A move replaces an add plus a delete, while a copy replaces only an add. For example, 5
		// added, 2 deleted, 1 move and 1 copy give 3 added and 1 deleted.
		int correctedNumAddedFiles = singleCommitEntry.getNumAddedFiles() - movedFiles - copiedFiles;
		int correctedNumDeletedFiles = singleCommitEntry.getNumDeletedFiles() - movedFiles;

		return new UserResolvedRepositoryLogEntry(singleCommitEntry.getResolvedAuthor(), singleCommitEntry.getRevision(),
				singleCommitEntry.getCommit(), singleCommitEntry.getMessage(), singleCommitEntry.getAuthor(),
				correctedNumAddedFiles, singleCommitEntry.getNumChangedFiles(), correctedNumDeletedFiles,
				movedFiles, copiedFiles, singleCommitEntry.getRepositoryIdentifier(),
				singleCommitEntry.getCommitTypes());
	}

	private static int countFilesWithTypes(SingleLogEntryMoveInfo singleFileMoveInfo,
			Set<EElementHistoryChangeType> changeTypes) {
		int count = 0;
		for (RepositoryLogFileHistoryEntry entryWithNewChangeType :
				singleFileMoveInfo.logEntryWithNewChangeType.keySet()) {
			// This skips self-origin ORIGIN_CHANGE entries and deleted origins, so they never add
			// to either count.
			if (singleFileMoveInfo.entriesToIgnore.contains(entryWithNewChangeType)) {
				// Ignored entries are not counted
				continue;
			}
			EElementHistoryChangeType newChangeType = singleFileMoveInfo.logEntryWithNewChangeType.get(entryWithNewChangeType);
			if (changeTypes.contains(newChangeType)) {
				count++;
			}
		}
		return count;
	}

	private static SingleLogEntryMoveInfo goThroughFileHistory(
			List<RepositoryLogFileHistoryEntry> historyEntries) {

		// The detected change type (copy or move) of each entry with an origin path
		Map<RepositoryLogFileHistoryEntry, EElementHistoryChangeType> logEntryWithNewChangeType = new HashMap<>();

		// The entries by their uniform path
		Map<String, RepositoryLogFileHistoryEntry> entriesByPath = new HashMap<>();
		// If two entries share a uniform path, the later one in the list replaces the earlier one
		// in this map.
		historyEntries.forEach(logFileEntry -> entriesByPath.put(logFileEntry.getUniformPath(), logFileEntry));

		// Entries that we should ignore
		Set<RepositoryLogFileHistoryEntry> entriesToIgnore = new HashSet<>();

		historyEntries.forEach(historyEntry -> {
			if (historyEntry.getOriginPath() == null) {
				// this was not a copy or move
				return;
			}

			// Such an entry is still classified below, but it is excluded from counting through
			// the ignore set.
			if (historyEntry.getOriginPath().equals(historyEntry.getUniformPath())
					&& EElementHistoryChangeType.ORIGIN_CHANGE.contains(historyEntry.getChangeType())) {
				// origin changes whose origin equals the uniform path are ignored
				entriesToIgnore.add(historyEntry);
			}
			// The origin is looked up only among entries of the same commit, so an origin deleted
			// in an earlier commit leads to COPY.
			RepositoryLogFileHistoryEntry sameFileWithPreviousPath = entriesByPath.get(historyEntry.getOriginPath());
			if (sameFileWithPreviousPath != null &&
					sameFileWithPreviousPath.getChangeType() == EElementHistoryChangeType.DELETE) {
				// If the original file was deleted then we must be dealing with a move
				entriesToIgnore.add(sameFileWithPreviousPath);
				logEntryWithNewChangeType.put(historyEntry, EElementHistoryChangeType.MOVE);
			} else {
				// If the original file was not deleted then we must be dealing with a copy
				logEntryWithNewChangeType.put(historyEntry, EElementHistoryChangeType.COPY);
			}
		});
		return new SingleLogEntryMoveInfo(entriesToIgnore, logEntryWithNewChangeType);
	}

	/**
	 * The entries to ignore and the detected copy/move change types of the log file entries of a single commit.
	 */
	private static class SingleLogEntryMoveInfo {

		/**
		 * Holds the deleted origins of moves and the self-origin ORIGIN_CHANGE entries.
		 */
		private final Set<RepositoryLogFileHistoryEntry> entriesToIgnore;
		/**
		 * Every value in this map is either MOVE or COPY.
		 */
		private final Map<RepositoryLogFileHistoryEntry, EElementHistoryChangeType> logEntryWithNewChangeType;

		private SingleLogEntryMoveInfo(Set<RepositoryLogFileHistoryEntry> entriesToIgnore,
										Map<RepositoryLogFileHistoryEntry, EElementHistoryChangeType> logEntryWithNewChangeType) {
			this.entriesToIgnore = entriesToIgnore;
			this.logEntryWithNewChangeType = logEntryWithNewChangeType;
		}
	}
}
