package org.solmerio.engine.index.run.worker;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.util.BusyTimer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The worker cluster status. */
@IndexValueClass
public class WorkerClusterStatus implements Serializable {
	/** Maximum number of threads that can be spawned per worker to execute one job. */
	private static final int MAX_TRGGER_PARALLEL_THREADS = Integer.getInteger("com.melnevo.supporting-workers.max", 4);

	/** {@link Serializable} version. */
	private static final long serialVersionUID = 1;

	/** Identifies the process. */
	private final String processId;

	/** Statuses of the individual worker threads. */
	private final List<WorkerThreadStatus> threadStatuses = new ArrayList<>();

	/** The size of the current job queue. */
	private int jobQueueSize;

	/** The current load of the scheduler thread(s) */
	private double schedulerLoad;

	/** The current load of the worker threads */
	private double workerLoad;

	/** Timestamp of last refresh ({@link System#currentTimeMillis()}). */
	private long lastRefreshed;

	/** Lock for scheduling periodic jobs. */
	private final Lock periodicJobSchedulingLock = new ReentrantLock();

	/** Lock for checking dead connectors. */
	private final Lock deadConnectorCheckLock = new ReentrantLock();

	/** Constructor. */
	public WorkerClusterStatus(String processId) {
		// The id must be non-null because WorkerIndex stores this status under "status:" plus this
		// id, so each process keeps exactly one entry.
		this.processId = Preconditions.checkNotNull(processId);
	}

	/** Returns the process id. */
	public String getProcessId() {
		return processId;
	}

	/** Creates and registers a worker thread status. */
	public WorkerThreadStatus createThreadStatus(String workerId) {
		WorkerThreadStatus workerThreadStatus = new WorkerThreadStatus(workerId);
		// Registration appends, so findWorkerInNeedOfExecutionSupport checks workers in the order
		// they were registered and serves earlier ones first.
		threadStatuses.add(workerThreadStatus);
		return workerThreadStatus;
	}

	/** Read accessor to {@link #schedulerLoad} */
	public double getSchedulerLoad() {
		return schedulerLoad;
	}

	/** Read accessor to {@link #workerLoad} */
	public double getWorkerLoad() {
		return workerLoad;
	}

	/** Returns the number of registered worker threads. */
	public int getWorkerCount() {
		return threadStatuses.size();
	}

	/** Returns the size of the job queue. */
	public int getJobQueueSize() {
		return jobQueueSize;
	}

	/** Returns the thread statuses. */
	public List<WorkerThreadStatus> getThreadStatuses() {
		// This returns the live list, so callers also see threads registered later.
		return threadStatuses;
	}

	/** Updates cached data from objects. */
	public void prepareDataForPersistence(int jobQueueSize) {
		this.jobQueueSize = jobQueueSize;
		// Loads are sums, not averages, so they grow with thread count: four threads at 0.5
		// utilization each give 2.0.
		schedulerLoad = threadStatuses.stream()
				.mapToDouble(threadStatus -> threadStatus.getSchedulingTimer().getUtilization())
				.sum();
		workerLoad = threadStatuses.stream().mapToDouble(threadStatus -> threadStatus.getOverallBusyTimer().getUtilization())
				.sum();
		// WorkerIndex.listAll drops entries by this timestamp, so call this before every persist
		// or the entry will age out.
		lastRefreshed = System.currentTimeMillis();
	}

	/** Returns the timestamp of last refresh ({@link System#currentTimeMillis()}). */
	public long getLastRefreshed() {
		return lastRefreshed;
	}

	/** Returns the lock for scheduling periodic jobs. */
	/* package */ Lock getPeriodicJobSchedulingLock() {
		return periodicJobSchedulingLock;
	}

	/** Returns the lock for checking dead connectors. */
	/* package */ Lock getDeadConnectorCheckLock() {
		return deadConnectorCheckLock;
	}

	/**
	 * Iterates over all workers and returns the first worker (together with one of its offered tasks) that has
	 * fewer supporting workers than allowed by {@link #MAX_TRGGER_PARALLEL_THREADS} and has a task on offer.
	 */
	/* package */ Optional<Pair<WorkerThreadStatus, Runnable>> findWorkerInNeedOfExecutionSupport() {
		for (WorkerThreadStatus threadStatus : threadStatuses) {
			// The +1 counts the supported worker itself. With the default of 4, at most three
			// helpers join; at 3 supporters, 3 + 1 >= 4 skips the worker. A limit of 1 or less
			// means no worker ever gets support.
			if (threadStatus.getSupportingWorkers().get() + 1 >= MAX_TRGGER_PARALLEL_THREADS) {
				continue;
			}

			// This does not block; an empty queue yields null and the scan moves on to the next
			// worker. The counter is only read here, never changed.
			Runnable task = threadStatus.offeredParallelTasks.poll();
			if (task != null) {
				return Optional.of(Pair.createPair(threadStatus, task));
			}
		}
		return Optional.empty();
	}

	/** Status of a single worker thread. */
	@IndexValueClass
	public static class WorkerThreadStatus implements Serializable {
		/**
		 * Enumeration of all possible states of a thread.
		 */
		@IndexValueClass
		public enum EWorkerThreadRunStatus {
			IDLE, RUNNING, CANCELED, ABORTED
		}

		/** {@link Serializable} version. */
		private static final long serialVersionUID = 1;

		/** The id of the worker. */
		private final String workerId;

		/** Timer for the amount of time the thread spent doing something. */
		private final transient BusyTimer overallBusyTimer = new BusyTimer();

		/** Timer for the amount of time the thread spent scheduling. */
		private final transient BusyTimer schedulingTimer = new BusyTimer();

		/** The executor of the currently running job or <code>null</code>. */
		private transient @Nullable WorkerJobExecutor currentExecutor;

		/** The scheduled job that is currently being executed or <code>null</code>. */
		private transient @Nullable ScheduledJob scheduledJob;

		/** Thread-safe queue of tasks that support the execution of another worker. */
		private final transient Deque<Runnable> offeredParallelTasks = new ConcurrentLinkedDeque<>();

		/** The project currently worked on or <code>null</code> if idle. */
		private PublicProjectId projectId;

		/** The name of the task or <code>null</code> if idle. */
		private String taskName;

		/** The commit or <code>null</code> if none. */
		private CommitDescriptor commit;

		/**
		 * The worker that this worker provides support for (i.e. for which this thread
		 * is running a job in parallel) or {@code null} if not in a supporting role.
		 */
		@Nullable private String supportedWorker;

		/** The timestamp when the currently running task started. */
		private long startTimestamp;

		/** The run state of this thread. */
		private EWorkerThreadRunStatus runState = EWorkerThreadRunStatus.IDLE;

		/** Whether the currently running task can be canceled. */
		private boolean cancelable;

		/** The number of workers that are currently supporting this one (an upper bound). */
		private final AtomicInteger supportingWorkers = new AtomicInteger();

		/** Private constructor. */
		private WorkerThreadStatus(String id) {
			// The timers, executor, job and task queue are transient, so a deserialized copy has
			// them null; only live instances can be profiled or receive tasks.
			this.workerId = id;
		}

		/** Returns the busy timer for general (non-scheduling) work. */
		public BusyTimer getOverallBusyTimer() {
			return overallBusyTimer;
		}

		/** Returns the busy timer for scheduling work. */
		public BusyTimer getSchedulingTimer() {
			return schedulingTimer;
		}

		/** Updates this status for the task for which profiling is being started. */
		public synchronized void startTask(PublicProjectId projectId, String taskName, CommitDescriptor commit,
				boolean cancelable) {
			// This is synchronized together with clear(), so a reader never sees a mix of an old
			// task and a new one.
			startTimestamp = System.currentTimeMillis();
			this.projectId = projectId;
			this.taskName = taskName;
			this.commit = commit;
			this.runState = EWorkerThreadRunStatus.RUNNING;
			this.cancelable = cancelable;
		}

		/** Clears the status. */
		public synchronized void clear() {
			// startTimestamp is kept; the executor and job are reset separately through
			// resetCurrentExecutorAndJob.
			projectId = null;
			taskName = null;
			commit = null;
			supportedWorker = null;
			runState = EWorkerThreadRunStatus.IDLE;
			cancelable = false;

			// The next task starts with no supporters counted.
			supportingWorkers.set(0);
		}

		/** Returns the worker id. */
		public String getWorkerId() {
			return workerId;
		}

		/** Returns the project currently worked on. */
		public PublicProjectId getProjectId() {
			return projectId;
		}

		/** Returns {@link #taskName}. */
		public String getTaskName() {
			return taskName;
		}

		/** Returns {@link #commit}. */
		public CommitDescriptor getCommit() {
			return commit;
		}

		/** Returns {@link #startTimestamp}. */
		public long getStartTimestamp() {
			return startTimestamp;
		}

		/** Offers a parallel task (non-blocking). */
		public void offerParallelTask(Runnable task) {
			// ConcurrentLinkedDeque rejects null. Whichever thread polls first runs the task,
			// whether the owner or a supporter.
			offeredParallelTasks.add(task);
		}

		/** Participates in a task execution if possible. */
		public void participateInTaskExecution() {
			// Another thread may take the last task between isEmpty and poll, hence the null
			// check.
			while(!offeredParallelTasks.isEmpty()) {
				Runnable nextTask = offeredParallelTasks.poll();
				if(nextTask != null) {
					// The task runs on the calling thread. If it throws, the loop stops and the
					// remaining tasks stay queued.
					nextTask.run();
				}
			}
		}

		/** Returns the worker we are currently supporting (if any). */
		public @Nullable String getSupportedWorker() {
			return supportedWorker;
		}

		/** Sets {@link #supportedWorker} and restarts the task timestamp. */
		public void setSupportedWorker(String workerId) {
			// The timestamp restarts so the elapsed time shown covers only the supporting role.
			startTimestamp = System.currentTimeMillis();
			supportedWorker = workerId;
		}

		/** {@link #currentExecutor}; always <code>null</code> unless the worker is actually running. */
		public @Nullable WorkerJobExecutor getCurrentExecutor() {
			return currentExecutor;
		}

		/** {@link #scheduledJob}; always <code>null</code> unless the worker is actually running. */
		public @Nullable ScheduledJob getScheduledJob() {
			return scheduledJob;
		}

		/**
		 * Returns the current state
		 */
		public EWorkerThreadRunStatus getRunState() {
			return runState;
		}

		/** Cancels the task that is currently being executed. */
		/* package */ void cancelTask(boolean mayInterruptIfRunning) {
			// Precondition: only call this when the task was started as cancelable.
			CCSMAssert.isTrue(isCancelable(), "Expected task to be cancelable");

			// A local copy keeps a concurrent reset to null from hitting between the check and the
			// call.
			WorkerJobExecutor executor = currentExecutor;
			if(executor == null) {
				// Job already finished
				return;
			}

			// The state is set before cancelStep, so it is already visible while cancellation
			// runs. Interrupting maps to ABORTED, otherwise CANCELED.
			runState = mayInterruptIfRunning ? EWorkerThreadRunStatus.ABORTED : EWorkerThreadRunStatus.CANCELED;

			executor.cancelStep(mayInterruptIfRunning);
		}

		/**
		 * Whether the currently running task is cancelable. Non-running nodes immediately return <code>false</code>
		 */
		public boolean isCancelable() {
			return cancelable;
		}

		/** Sets {@link #currentExecutor} and {@link #scheduledJob}. */
		public void setCurrentExecutorAndJob(final WorkerJobExecutor executor, final ScheduledJob job) {
			this.currentExecutor = executor;
			this.scheduledJob = job;
		}

		/** Resets {@link #setCurrentExecutorAndJob(WorkerJobExecutor, ScheduledJob)} to <code>null</code> */
		public void resetCurrentExecutorAndJob() {
			setCurrentExecutorAndJob(null, null);
		}

		/** Returns the number of workers that are currently supporting this one (an upper bound). */
		public AtomicInteger getSupportingWorkers() {
			// This returns the mutable counter itself; callers change it directly.
			return supportingWorkers;
		}
	}
}
