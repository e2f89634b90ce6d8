package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The jobs of a project that are scheduled but not yet assigned to a worker, together with the
 * commits pre-announced by pre-announcing triggers (commits whose jobs will be scheduled soon, so
 * that later commits of their branch wait for them). Both are kept in the project's progress index.
 */
public class JobQueue extends ScheduledJobSetBase {

	/** The progress index holding the queue and the pre-announcements. */
	private final AnalysisProgressIndexBase progressIndex;

	/** The commits of the project. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** The triggers of the project. */
	private final TriggerCache triggerCache;

	/** The running jobs of the project. */
	private final AssignedJobs assignedJobs;

	/** Pre-announced commits by the name of the announcing trigger. */
	private final Map<String, DurableSet<CommitDescriptor>> preAnnouncements;

	/** Constructor. Loads the stored queue and pre-announcements. */
	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
			TriggerCache triggerCache, AssignedJobs assignedJobs) throws StorageException {
		super(progressIndex.createLocalDurableSet(JobQueue.class.getSimpleName()));
		this.progressIndex = progressIndex;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.triggerCache = triggerCache;
		this.assignedJobs = assignedJobs;
		this.preAnnouncements = new HashMap<>(progressIndex.loadPreAnnouncements());
	}

	/**
	 * Adds the job to the queue. A pre-announced commit is no longer announced once a job of the
	 * announcing trigger is queued for it.
	 */
	public void insertJob(ScheduledJob job) {
		jobs.add(job);
		DurableSet<CommitDescriptor> announcedCommits = preAnnouncements.get(job.getTriggerName());
		if (announcedCommits != null && job.getSchedulingCommit() != null) {
			announcedCommits.remove(new CommitDescriptor(job.getSchedulingCommit()));
		}
	}

	/** Returns whether a job for the given scheduling commit exists (any trigger). */
	public boolean existsJobForCommit(CommitDescriptor commit) {
		return !getJobsForCommit(commit).isEmpty();
	}

	/** Returns the queued jobs for the given scheduling commit. */
	public List<ScheduledJob> getJobsForCommit(CommitDescriptor commit) {
		return getAllJobs().stream().filter(job -> sameCommit(commit, job.getSchedulingCommit())).toList();
	}

	/** Returns whether the job's trigger announces commits before scheduling them. */
	public static boolean isPreAnnouncingTrigger(TriggerCache triggerCache, ScheduledJob job)
			throws TriggerCompilationException {
		return triggerCache.getTrigger(job).isPreAnnouncingTrigger();
	}

	/** Records the given commits as pre-announced by the given trigger. */
	public void insertPreAnnouncements(String triggerName, List<CommitDescriptor> commits) throws StorageException {
		DurableSet<CommitDescriptor> announcedCommits = preAnnouncements.get(triggerName);
		if (announcedCommits == null) {
			announcedCommits = progressIndex.createDurablePreAnnouncementSet(triggerName);
			preAnnouncements.put(triggerName, announcedCommits);
		}
		for (CommitDescriptor commit : commits) {
			announcedCommits.add(new CommitDescriptor(commit));
		}
	}

	/** Returns the earliest pre-announced commit of each branch. */
	public List<CommitDescriptor> getFirstPreAnnouncedCommits() {
		Map<String, CommitDescriptor> firstByBranch = new HashMap<>();
		for (DurableSet<CommitDescriptor> announcedCommits : preAnnouncements.values()) {
			for (CommitDescriptor commit : snapshot(announcedCommits)) {
				firstByBranch.merge(commit.getBranchName(), commit,
						(first, other) -> other.getTimestamp() < first.getTimestamp() ? other : first);
			}
		}
		return new ArrayList<>(firstByBranch.values());
	}

	/** Returns the timestamp of the earliest pre-announced commit of each branch. */
	public Map<String, Long> getFirstPreAnnouncementsByBranch() {
		Map<String, Long> result = new HashMap<>();
		for (CommitDescriptor commit : getFirstPreAnnouncedCommits()) {
			result.put(commit.getBranchName(), commit.getTimestamp());
		}
		return result;
	}

	/** Returns a copy of the set, taken under its lock. */
	private static <T extends java.io.Serializable> List<T> snapshot(DurableSet<T> set) {
		synchronized (set) {
			return new ArrayList<>(set);
		}
	}

	/**
	 * Returns the job that should be assigned next (see {@link BestAssignableJobFinder}) without
	 * removing it, or null if none is assignable.
	 */
	public ScheduledJob pollBestJob(boolean isDeleting, Supplier<? extends Collection<JobDescriptor>> overallAssignedJobs)
			throws TriggerCompilationException, StorageException {
		return new BestAssignableJobFinder(assignedJobs, this, triggerCache, commitDescriptorIndex, isDeleting,
				overallAssignedJobs).findBestAssignableJob();
	}

	/** Removes and returns the job that should be assigned next, or null if none is assignable. */
	public ScheduledJob extractNextAssignableJob(boolean isDeleting,
			Supplier<? extends Collection<JobDescriptor>> overallAssignedJobs)
			throws TriggerCompilationException, StorageException {
		ScheduledJob job = pollBestJob(isDeleting, overallAssignedJobs);
		if (job != null) {
			removeJob(job);
		}
		return job;
	}

	/**
	 * Adds the delta to a queued job of the trigger for the same commit, replacing that job by one
	 * with the additional input. Returns false if there is no such job.
	 */
	public boolean assignDeltaToExistingJob(AnalysisTrigger trigger, String store, long deltaId,
			Long virtualStoreId, CommitDescriptor outputCommit, DurableIdGenerator idGenerator)
			throws StorageException {
		for (ScheduledJob job : getAllJobs()) {
			if (Objects.equals(trigger.getName(), job.getTriggerName())
					&& sameCommit(outputCommit, job.getSchedulingCommit())) {
				ScheduledJob extendedJob = job.extendInputDeltaAndVirtualStore(idGenerator.getNextId(), store, deltaId,
						virtualStoreId);
				removeJob(job);
				jobs.add(extendedJob);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the queued jobs that are not to be kept for the given commit: only jobs whose commit
	 * lies on one of the given branches at or before the branch's timestamp, and jobs that may not be
	 * cancelled, are kept. Pre-announcements after the timestamps are dropped. Returns the IDs of the
	 * input deltas and virtual stores of the removed jobs.
	 */
	public Pair<Set<Long>, Set<Long>> discardScheduledJobs(CommitDescriptor preserveCommit,
			Map<String, Long> timestampForBranch) {
		Set<Long> deltaIds = new HashSet<>();
		Set<Long> virtualStoreIds = new HashSet<>();
		for (ScheduledJob job : getAllJobs()) {
			if (isKept(job.getSchedulingCommit(), timestampForBranch) || !job.getJob().isCancelable()) {
				continue;
			}
			removeJob(job);
			deltaIds.addAll(job.getInputDeltaIds());
			virtualStoreIds.addAll(job.getAllVirtualStoreIds());
		}
		for (DurableSet<CommitDescriptor> announcedCommits : preAnnouncements.values()) {
			for (CommitDescriptor commit : snapshot(announcedCommits)) {
				if (!isKept(commit, timestampForBranch)) {
					announcedCommits.remove(commit);
				}
			}
		}
		return Pair.createPair(deltaIds, virtualStoreIds);
	}

	/** Returns whether the commit lies on one of the branches at or before the branch's timestamp. */
	private static boolean isKept(CommitDescriptor commit, Map<String, Long> timestampForBranch) {
		if (commit == null) {
			return false;
		}
		Long timestamp = timestampForBranch.get(commit.getBranchName());
		return timestamp != null && commit.getTimestamp() <= timestamp;
	}
}
