package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableSet;

/**
 * Base class of the durable sets of {@link ScheduledJob}s of a project ({@link JobQueue} and
 * {@link AssignedJobs}) with the queries both answer.
 */
/* package */abstract class ScheduledJobSetBase {

	/** The jobs, stored in the project's progress index. */
	protected final DurableSet<ScheduledJob> jobs;

	/** Constructor. */
	protected ScheduledJobSetBase(DurableSet<ScheduledJob> jobs) {
		this.jobs = jobs;
	}

	/** Returns a snapshot of all jobs. */
	public List<ScheduledJob> getAllJobs() {
		synchronized (jobs) {
			return new ArrayList<>(jobs);
		}
	}

	/** Removes the given job; returns whether it was contained. */
	public boolean removeJob(ScheduledJob job) {
		return jobs.remove(job);
	}

	/** Returns the number of jobs. */
	public int size() {
		return jobs.size();
	}

	/** Returns whether there are no jobs. */
	public boolean isEmpty() {
		return jobs.isEmpty();
	}

	/** Returns whether a job of the given trigger exists. */
	public boolean existsJobForTrigger(String triggerName) {
		return getAllJobs().stream().anyMatch(job -> Objects.equals(triggerName, job.getTriggerName()));
	}

	/**
	 * Returns whether a job of the given trigger exists for the given scheduling commit (which may be
	 * null for jobs without commit).
	 */
	public boolean existsJobForCommit(String triggerName, CommitDescriptor commit) {
		return getAllJobs().stream().anyMatch(job -> Objects.equals(triggerName, job.getTriggerName())
				&& sameCommit(commit, job.getSchedulingCommit()));
	}

	/** Returns whether the commits are equal by branch and timestamp (or both null). */
	protected static boolean sameCommit(CommitDescriptor commit, CommitDescriptor otherCommit) {
		if (commit == null || otherCommit == null) {
			return commit == otherCommit;
		}
		return Objects.equals(commit.getBranchName(), otherCommit.getBranchName())
				&& commit.getTimestamp() == otherCommit.getTimestamp();
	}

	/** Returns the scheduling commits of all jobs that have one, as plain descriptors. */
	public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		Set<CommitDescriptor> commits = new HashSet<>();
		for (ScheduledJob job : getAllJobs()) {
			if (job.getSchedulingCommit() != null) {
				commits.add(new CommitDescriptor(job.getSchedulingCommit()));
			}
		}
		return commits;
	}

	/** Returns whether no job uses the delta with the given ID as input. */
	public boolean isUnusedDelta(long deltaId) {
		return getAllJobs().stream().noneMatch(job -> job.getInputDeltaIds().contains(deltaId));
	}

	/** Returns whether no job uses the virtual store with the given ID. */
	public boolean isUnusedVirtualStore(long virtualStoreId) {
		return getAllJobs().stream().noneMatch(job -> job.getAllVirtualStoreIds().contains(virtualStoreId));
	}
}
