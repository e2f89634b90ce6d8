/*
 * Builds progress descriptors for concrete services. It walks every revision-progress record in a
 * project's progress index and pairs each one with the repository log entry for the same commit.
 * Records whose commit is on an ignored branch, or that have no log entry, are skipped, so the
 * result can be shorter than the progress list.
 */
package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/** Base class that provides helper methods that may be used by concrete services. */
public abstract class AnalysisProgressServiceBase extends ApiBase {

	/**
	 * Create the projects {@link AnalysisProgressDescriptor}s from the {@link ProjectAnalysisProgressIndex} and the {@link
	 * RepositoryLogIndex}.
	 */
	protected static List<AnalysisProgressDescriptor> createProgressDescriptors(
		ProjectAnalysisProgressIndex progressIndex, RepositoryLogIndex logIndex) throws StorageException {
		List<AnalysisProgressDescriptor> result = new ArrayList<>();
		for (RevisionAnalysisProgress progress : progressIndex.getProgress()) {
			// The ignored-branch test runs first, so no log lookup is made for commits that would
			// be dropped anyway.
			if (SchedulingConstants.isOnIgnoredBranch(progress.getCommit())) {
				continue;
			}
			// A null here means the log index does not know this commit. Otherwise the entry is
			// reduced to its primary-repository view for the descriptor.
			RepositoryLogEntryAggregate logEntry = logIndex.getEntry(progress.getCommit());
			if (logEntry == null) {
				continue;
			}
			result.add(
				new AnalysisProgressDescriptor(progress, logEntry.toAggregateLogEntryWithPrimaryRepository()));
		}
		return result;
	}

}
