package org.solmerio.engine.service.repository;

import java.util.Comparator;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Finds the last commit that changed a file or folder. */
public class RepositoryLastChangeServiceUtils {

	private RepositoryLastChangeServiceUtils() {
		// utility class
	}

	/**
	 * Returns the log entry of the last commit at or before the given one that changed the file (or, for a folder,
	 * any file below it). With excludeExternalUploads, changes by external uploads are passed over.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastChangeForElement(String uniformPath,
			CommitDescriptor commit, boolean excludeExternalUploads, ProjectStorageSystem storageSystem, Logger logger)
			throws StorageException {
		long timestamp = commit.getTimestamp();
		while (timestamp > 0) {
			ElementHistoryIndex historyIndex = storageSystem.openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), timestamp));
			ElementHistoryEntry lastChange = findLastHistoryEntry(uniformPath, historyIndex);
			if (lastChange == null) {
				return Optional.empty();
			}
			if (!excludeExternalUploads
					|| lastChange.getChangeType() != EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD) {
				RepositoryLogEntryAggregate logEntry = storageSystem.openProjectIndex(RepositoryLogIndex.class, null)
						.getEntry(lastChange.getCommit());
				if (logEntry == null) {
					logger.warn("No log entry for the last change of " + uniformPath + " in " + lastChange.getCommit());
				}
				return Optional.ofNullable(logEntry);
			}
			// look at the state before the upload
			timestamp = lastChange.getCommit().getTimestamp() - 1;
		}
		return Optional.empty();
	}

	/** Returns the newest history entry of the file, or of the files below the folder. */
	private static @Nullable ElementHistoryEntry findLastHistoryEntry(String uniformPath,
			ElementHistoryIndex historyIndex) throws StorageException {
		ElementHistoryEntry entry = historyIndex.getHistoryEntry(uniformPath);
		if (entry != null) {
			return entry;
		}
		String folderPrefix = uniformPath.isEmpty() || uniformPath.endsWith("/") ? uniformPath : uniformPath + "/";
		return historyIndex.getEntriesByUniformPathPrefix(folderPrefix).getSecondList().stream()
				.max(Comparator.comparingLong(historyEntry -> historyEntry.getCommit().getTimestamp())).orElse(null);
	}
}
