package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ConcurrentSchedulingLimit;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Finds the queued job of a project that should be assigned to a worker next. A job is assignable if
 * <ul>
 * <li>its earliest schedule time has passed and the project is not being deleted,</li>
 * <li>its concurrency mode allows it next to the assigned jobs (isolated modes run alone, maintenance
 * jobs of a trigger once at a time, and a {@link ConcurrentSchedulingLimit} counts the jobs of the
 * trigger in the whole instance),</li>
 * <li>no assigned job writes a store it reads or writes, or reads a store it writes,</li>
 * <li>no other job for an earlier commit of its history (or the same commit with a lower execution
 * order index) writes a store it reads or writes, and no commit before it on its branch is
 * pre-announced by another trigger,</li>
 * <li>for a post-revision trigger, no job of another trigger is queued or running for its commit or an earlier commit
 * of its branch (the revision's jobs are done first).</li>
 * </ul>
 * Of the assignable jobs the one with the lowest execution order index is chosen, then the highest
 * priority, then the oldest commit; maintenance jobs come last.
 */
public class BestAssignableJobFinder {

	/** Modes that run without any other job of the project. */
	private static final Set<ETriggerConcurrency> ISOLATED_MODES = EnumSet.of(
			ETriggerConcurrency.PRIORITY_FULLY_ISOLATED, ETriggerConcurrency.ISOLATED,
			ETriggerConcurrency.OUTPUT_ISOLATED);

	/** Modes of maintenance jobs, which are chosen last. */
	private static final Set<ETriggerConcurrency> MAINTENANCE_MODES = EnumSet.of(ETriggerConcurrency.MAINTENANCE,
			ETriggerConcurrency.MAINTENANCE_PARALLEL);

	/** The running jobs of the project. */
	private final AssignedJobs assignedJobs;

	/** The queued jobs of the project. */
	private final JobQueue jobQueue;

	/** The triggers of the project. */
	private final TriggerCache triggerCache;

	/** The commits of the project, to find a commit's parents. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Whether the project is being deleted. */
	private final boolean isDeleting;

	/** The jobs assigned in the whole instance. */
	private final Supplier<? extends Collection<JobDescriptor>> overallAssignedJobs;

	/** Receives explanations of the decisions; may be null. */
	private Consumer<String> traceWriter;

	/** Constructor for a finder that does not consider jobs of other projects. */
	public BestAssignableJobFinder(AssignedJobs assignedJobs, JobQueue jobQueue, TriggerCache triggerCache,
			CommitDescriptorIndex commitDescriptorIndex, boolean isDeleting) {
		this(assignedJobs, jobQueue, triggerCache, commitDescriptorIndex, isDeleting, Collections::emptyList);
	}

	/** Constructor. */
	/* package */BestAssignableJobFinder(AssignedJobs assignedJobs, JobQueue jobQueue, TriggerCache triggerCache,
			CommitDescriptorIndex commitDescriptorIndex, boolean isDeleting,
			Supplier<? extends Collection<JobDescriptor>> overallAssignedJobs) {
		this.assignedJobs = assignedJobs;
		this.jobQueue = jobQueue;
		this.triggerCache = triggerCache;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.isDeleting = isDeleting;
		this.overallAssignedJobs = overallAssignedJobs;
	}

	/** Sets the receiver of explanations of the decisions. */
	public void setTraceWriter(Consumer<String> traceWriter) {
		this.traceWriter = traceWriter;
	}

	/** Writes the message to the trace writer, if any. */
	private void trace(String message) {
		if (traceWriter != null) {
			traceWriter.accept(message);
		}
	}

	/** Returns the best assignable job or null if no job is assignable. The queue is not changed. */
	public ScheduledJob findBestAssignableJob() throws TriggerCompilationException, StorageException {
		if (isDeleting) {
			trace("Project is being deleted, no job is assigned.");
			return null;
		}
		List<ScheduledJob> queuedJobs = jobQueue.getAllJobs();
		List<ScheduledJob> runningJobs = assignedJobs.getAllJobs();
		for (ScheduledJob runningJob : runningJobs) {
			if (ISOLATED_MODES.contains(triggerCache.getTrigger(runningJob).getConcurrency())) {
				trace("Isolated job " + runningJob + " is running, no other job is assigned.");
				return null;
			}
		}

		List<ScheduledJob> allJobs = new ArrayList<>(queuedJobs);
		allJobs.addAll(runningJobs);
		Map<String, Long> firstPreAnnouncements = jobQueue.getFirstPreAnnouncementsByBranch();
		boolean rollbackPending = allJobs.stream()
				.anyMatch(job -> RollbackTrigger.class.getName().equals(job.getTriggerName()));
		long now = System.currentTimeMillis();

		List<ScheduledJob> assignable = new ArrayList<>();
		for (ScheduledJob job : queuedJobs) {
			Optional<String> reason = findBlockingReason(job, runningJobs, allJobs, firstPreAnnouncements,
					rollbackPending, now);
			if (reason.isPresent()) {
				trace(job + " is blocked: " + reason.get());
			} else {
				trace(job + " is assignable");
				assignable.add(job);
			}
		}
		if (assignable.isEmpty()) {
			return null;
		}
		assignable.sort(createPreferenceOrder());
		return assignable.get(0);
	}

	/** Returns the order in which assignable jobs are preferred. */
	private Comparator<ScheduledJob> createPreferenceOrder() {
		return Comparator.<ScheduledJob, Boolean>comparing(job -> MAINTENANCE_MODES.contains(trigger(job).getConcurrency()))
				.thenComparingInt(job -> trigger(job).getExecutionOrderIndex())
				.thenComparing(job -> -trigger(job).getPriority())
				.thenComparingLong(job -> job.getSchedulingCommit() == null ? Long.MIN_VALUE
						: job.getSchedulingCommit().getTimestamp());
	}

	/** Returns the trigger of a job whose trigger was already resolved once. */
	private ITrigger trigger(ScheduledJob job) {
		try {
			return triggerCache.getTrigger(job);
		} catch (TriggerCompilationException e) {
			throw new IllegalStateException("Trigger of " + job + " became invalid", e);
		}
	}

	/** Returns why the job may not be assigned now, or empty if it may. */
	private Optional<String> findBlockingReason(ScheduledJob job, List<ScheduledJob> runningJobs,
			List<ScheduledJob> allJobs, Map<String, Long> firstPreAnnouncements, boolean rollbackPending, long now)
			throws TriggerCompilationException, StorageException {
		if (job.getEarliestScheduleTimestamp() > now) {
			return Optional.of("delayed until " + job.getEarliestScheduleTimestamp());
		}
		ITrigger trigger = triggerCache.getTrigger(job);
		ETriggerConcurrency concurrency = trigger.getConcurrency();
		if (ISOLATED_MODES.contains(concurrency) && !runningJobs.isEmpty()) {
			return Optional.of("isolated trigger waits for the running jobs");
		}
		if (concurrency == ETriggerConcurrency.ROLLBACK_ISOLATED && rollbackPending
				&& !RollbackTrigger.class.getName().equals(job.getTriggerName())) {
			return Optional.of("waits for the pending rollback");
		}
		Optional<String> concurrencyReason = checkInstanceConcurrency(job, trigger, runningJobs);
		if (concurrencyReason.isPresent()) {
			return concurrencyReason;
		}
		for (ScheduledJob runningJob : runningJobs) {
			if (hasStoreConflict(trigger, triggerCache.getTrigger(runningJob), true)) {
				return Optional.of("stores used by running job " + runningJob);
			}
		}
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit == null) {
			return Optional.empty();
		}
		if (trigger instanceof PostRevisionAnalysisTriggerBase) {
			for (ScheduledJob otherJob : allJobs) {
				CommitDescriptor otherCommit = otherJob.getSchedulingCommit();
				if (otherCommit != null && Objects.equals(otherCommit.getBranchName(), commit.getBranchName())
						&& otherCommit.getTimestamp() <= commit.getTimestamp()
						&& !(triggerCache.getTrigger(otherJob) instanceof PostRevisionAnalysisTriggerBase)) {
					return Optional.of("post-revision trigger waits for job " + otherJob + " of its revision");
				}
			}
		}
		Long firstPreAnnouncement = firstPreAnnouncements.get(commit.getBranchName());
		if (firstPreAnnouncement != null && firstPreAnnouncement < commit.getTimestamp()
				&& !trigger.isPreAnnouncingTrigger()) {
			return Optional.of("commit " + commit.getBranchName() + "@" + firstPreAnnouncement
					+ " is pre-announced before it");
		}
		Set<CommitDescriptor> parents = getParents(commit);
		for (ScheduledJob otherJob : allJobs) {
			if (otherJob.equals(job) || otherJob.getSchedulingCommit() == null) {
				continue;
			}
			ITrigger otherTrigger = triggerCache.getTrigger(otherJob);
			if (isBefore(otherJob.getSchedulingCommit(), otherTrigger, commit, trigger, parents)
					&& hasStoreConflict(trigger, otherTrigger, false)) {
				return Optional.of("earlier job " + otherJob + " writes its stores");
			}
		}
		return Optional.empty();
	}

	/** Checks the limits that count the jobs of a trigger in the whole instance. */
	private Optional<String> checkInstanceConcurrency(ScheduledJob job, ITrigger trigger,
			List<ScheduledJob> runningJobs) {
		Set<JobDescriptor> running = new HashSet<>(overallAssignedJobs.get());
		runningJobs.forEach(runningJob -> running.add(runningJob.getJob()));
		long runningOfTrigger = running.stream()
				.filter(runningJob -> Objects.equals(runningJob.getTriggerName(), job.getTriggerName())).count();
		if (trigger.getConcurrency() == ETriggerConcurrency.MAINTENANCE && runningOfTrigger > 0) {
			return Optional.of("maintenance trigger is already running");
		}
		Optional<ConcurrentSchedulingLimit> limit = trigger.getConcurrentSchedulingLimit();
		if (limit.isPresent() && runningOfTrigger >= limit.get().getLimit()) {
			return Optional.of("concurrency limit of " + limit.get().getLimit() + " reached");
		}
		return Optional.empty();
	}

	/**
	 * Returns whether the job runs before the other one: for an earlier commit of the same branch or
	 * a parent commit, or for the same commit with a lower execution order index or when the other one
	 * reads a store that the job writes.
	 */
	private static boolean isBefore(CommitDescriptor commit, ITrigger trigger, CommitDescriptor otherCommit,
			ITrigger otherTrigger, Set<CommitDescriptor> otherParents) {
		CommitDescriptor plainCommit = new CommitDescriptor(commit);
		if (otherParents.contains(plainCommit)) {
			return true;
		}
		if (!Objects.equals(commit.getBranchName(), otherCommit.getBranchName())) {
			return false;
		}
		if (commit.getTimestamp() != otherCommit.getTimestamp()) {
			return commit.getTimestamp() < otherCommit.getTimestamp();
		}
		// at the same commit, a job also runs before the jobs that read the stores it writes
		return trigger.getExecutionOrderIndex() < otherTrigger.getExecutionOrderIndex()
				|| intersects(trigger.getWriteStores(), otherTrigger.getReadStores());
	}

	/** Returns the parents of the commit, from the commit itself or the commit index. */
	private Set<CommitDescriptor> getParents(CommitDescriptor commit) throws StorageException {
		List<CommitDescriptor> parents = List.of();
		if (commit instanceof ParentedCommitDescriptor parentedCommit) {
			parents = parentedCommit.getParentCommits();
		} else if (commitDescriptorIndex != null) {
			ParentedCommitDescriptor storedCommit = commitDescriptorIndex.getCommit(commit);
			if (storedCommit != null) {
				parents = storedCommit.getParentCommits();
			}
		}
		Set<CommitDescriptor> result = new HashSet<>();
		parents.forEach(parent -> result.add(new CommitDescriptor(parent)));
		return result;
	}

	/**
	 * Returns whether the other trigger writes a store the trigger reads or writes. If
	 * <code>bothWays</code>, also whether the trigger writes a store the other reads.
	 */
	private static boolean hasStoreConflict(ITrigger trigger, ITrigger otherTrigger, boolean bothWays) {
		Set<String> otherWrites = otherTrigger.getWriteStores();
		if (intersects(otherWrites, trigger.getWriteStores()) || intersects(otherWrites, trigger.getReadStores())) {
			return true;
		}
		return bothWays && intersects(trigger.getWriteStores(), otherTrigger.getReadStores());
	}

	/** Returns whether the sets share an element. */
	private static boolean intersects(Set<String> first, Set<String> second) {
		return first.stream().anyMatch(second::contains);
	}
}
