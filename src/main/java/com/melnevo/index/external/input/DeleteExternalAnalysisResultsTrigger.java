/*
 * Deletes each upload commit marked for deletion in a project. For each commit it collects the
 * partitions from the upload's status and passes them to a replay wrapper that rolls back newer
 * commits of the upload stores, runs removePartitions at the commit, and replays the newer
 * commits. Only after that are the status and the deletion mark dropped. Archived reports of all
 * marked commits are removed in one call at the end.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.tracking.ExternalFindingsTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Deletes the external uploads marked in the {@link ExternalAnalysisDeletionIndex}: the results of their partitions
 * are removed at the upload commits together with their tracked findings (newer commits are replayed on top, see
 * {@link ExternalResultsReplay}), and their status and archived reports are dropped.
 */
public class DeleteExternalAnalysisResultsTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		ExternalAnalysisDeletionIndex deletionIndex = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisDeletionIndex.class, projectId);
		ExternalAnalysisStatusIndex statusIndex = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisStatusIndex.class, projectId);
		Set<CommitDescriptor> commits = deletionIndex.getCommitsMarkedForDeletion();

		for (CommitDescriptor commit : commits) {
			ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
			// This set must be mutable because removePartitions adds the upload's own partition to
			// it.
			Set<String> partitions = new HashSet<>();
			// A commit without a status still gets its own upload partition from the commit info
			// inside removePartitions.
			if (status != null) {
				partitions.addAll(status.getPartitions());
			}
			// newer commits of the stores uploads write are replayed on top of the deletion
			ExternalResultsReplay.writeAndReplayNewerCommits(indexLayer, projectId, commit,
					() -> removePartitions(projectId, commit, partitions));
			// These run only after the replay returns, so if it throws, the commit stays marked.
			statusIndex.removeStatus(commit);
			deletionIndex.removeCommit(commit);
		}
		// This runs once, after the loop, so it is reached only when every marked commit was
		// processed without an exception.
		indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisReportArchiveIndex.class, projectId)
				.removeEntriesForCommits(commits);
	}

	/** Removes the results of the partitions (and of the upload at the commit) at the commit. */
	private void removePartitions(InternalProjectId projectId, CommitDescriptor commit, Set<String> partitions)
			throws StorageException {
		// The write option reads the head and writes at the commit's timestamp; it is used while
		// the newer commits are rolled back.
		HistoryAccessOption writeOption = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		ExternalAnalysisResultIndex resultIndex = indexLayer.openProjectIndex(projectId,
				ExternalAnalysisResultIndex.class, writeOption);
		// The partition is added only when the info belongs to this very commit. A commit that
		// inherits the info of an earlier upload must not remove that upload's partition.
		if (resultIndex.getCommitInfo() != null && commit.equals(resultIndex.getCommitInfo().getCommit())) {
			partitions.add(resultIndex.getCommitInfo().getPartition());
		}
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = indexLayer.openProjectIndex(projectId,
				ExternalResultsPartitionLastUpdateIndex.class, writeOption);
		for (String partition : partitions) {
			List<String> removedPaths = new ArrayList<>();
			for (String removedKey : resultIndex.removePartition(partition)) {
				removedPaths.add(PartitionIndexBase.parseKey(removedKey).getUniformPath());
			}
			// The tracker gets no new findings, only the uniform paths whose results were removed.
			ExternalFindingsTracker.trackPartition(indexLayer, projectId, writeOption, commit, partition, Map.of(),
					removedPaths);
			// Replacing the partition with an empty list clears its line coverage.
			indexLayer.openProjectIndex(projectId, LineCoverageIndex.class, writeOption).replacePartition(partition,
					new PairList<>());
			// The mark is removed only if it points at this commit; a mark from another commit is
			// kept.
			if (commit.equals(lastUpdateIndex.getValue(partition))) {
				lastUpdateIndex.removeValue(partition);
			}
		}
	}
}
