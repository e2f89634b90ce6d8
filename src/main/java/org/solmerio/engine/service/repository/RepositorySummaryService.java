package org.solmerio.engine.service.repository;

import java.time.Duration;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;

/** Summarizes the activity in a project's repositories. */
public class RepositorySummaryService {

	private RepositorySummaryService() {
		// only static methods
	}

	/**
	 * Counts the commits of the repository log overall and in the 30 days, 7 days and 24 hours before the given time.
	 * With onlyCodeCommits, commits that change no code (e.g. uploads of external analysis results) are not counted.
	 */
	public static RepositoryActivitySummary buildSummary(RepositoryLogIndex logIndex, long now,
			boolean onlyCodeCommits) throws StorageException {
		int overall = 0;
		int last30Days = 0;
		int last7Days = 0;
		int last24Hours = 0;
		for (RepositoryLogEntryAggregate entry : logIndex.getEntries(Long.MIN_VALUE, now)) {
			if (onlyCodeCommits && !entry.getCommitTypes().contains(ECommitType.CODE_COMMIT)) {
				continue;
			}
			long age = now - entry.getCommit().getTimestamp();
			overall++;
			if (age <= Duration.ofDays(30).toMillis()) {
				last30Days++;
			}
			if (age <= Duration.ofDays(7).toMillis()) {
				last7Days++;
			}
			if (age <= Duration.ofHours(24).toMillis()) {
				last24Hours++;
			}
		}
		return new RepositoryActivitySummary(overall, last30Days, last7Days, last24Hours);
	}
}
