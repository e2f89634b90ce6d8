package org.solmerio.engine.index.run.scheduling;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Publishes the analysis progress of a project after a job completed: commits without unfinished
 * jobs count as finished, and the analysis states of the affected branches are updated.
 */
public class ProjectProgressPublisher {

	/** Counts completed revisions for the performance metrics. */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport;

	/** The analysis states of the branches. */
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** The running jobs. */
	private final AssignedJobs assignedJobs;

	/** The queued jobs. */
	private final JobQueue jobQueue;

	/** The progress of the project. */
	private final ProjectAnalysisProgress progress;

	/** Constructor. */
	public ProjectProgressPublisher(PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport,
			BranchAnalysisStateIndex branchAnalysisStateIndex, AssignedJobs assignedJobs, JobQueue jobQueue,
			ProjectAnalysisProgress progress) {
		this.completedRevisionSupport = completedRevisionSupport;
		this.branchAnalysisStateIndex = branchAnalysisStateIndex;
		this.assignedJobs = assignedJobs;
		this.jobQueue = jobQueue;
		this.progress = progress;
	}

	/** Publishes the progress after the given job completed. */
	public void publishProgress(ScheduledJob completedJob) throws StorageException {
		Set<CommitDescriptor> unfinishedCommits = new HashSet<>(assignedJobs.getAllNonNullSchedulingCommits());
		unfinishedCommits.addAll(jobQueue.getAllNonNullSchedulingCommits());
		List<CommitDescriptor> finishedCommits = progress.updateOpenAndDoneWork(unfinishedCommits,
				completedRevisionSupport);

		Set<String> branchesToUpdate = new HashSet<>();
		finishedCommits.forEach(commit -> branchesToUpdate.add(commit.getBranchName()));
		if (completedJob.getSchedulingCommit() != null) {
			branchesToUpdate.add(completedJob.getSchedulingCommit().getBranchName());
		}
		branchesToUpdate.remove(null);
		if (branchesToUpdate.isEmpty()) {
			return;
		}
		branchAnalysisStateIndex.updateBranchAnalysisStates(branchesToUpdate, finishedCommits, unfinishedCommits,
				jobQueue.getFirstPreAnnouncedCommits(), completedJob);
	}
}
