package org.solmerio.engine.index.run.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CriticalSystemStateIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ETriggerExecutionResult;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.VirtualStoreIndex;
import org.solmerio.engine.index.core.WorkerLogData;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.scheduling.JobCompletionSupport;
import org.solmerio.engine.index.run.scheduling.ProjectDiscoveryHelper;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingData;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.run.shutdown.ShutdownManagerAwareThread;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the worker thread. Its job is to schedule and execute jobs and it also contains the project discovery
 * and some of the administrative tasks. It runs in an endless loop. Individual iterations are separated by phases of
 * inactivity.
 * 
 * It also takes over parallel tasks of jobs that are currently executed by other worker threads.
 */
public class WorkerThread extends ShutdownManagerAwareThread {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Our thread priority. */
	public static final int WORKER_PRIORITY = 4;

	/**
	 * Indicates whether performance details for job executions should be logged. Controlled by the
	 * {@link EFeatureToggle#ENABLE_LOG_PERFORMANCE_DETAILS} toggle.
	 */
	public static final boolean LOG_PERFORMANCE_DETAILS = EFeatureToggle.ENABLE_LOG_PERFORMANCE_DETAILS.isEnabled();

	/**
	 * Indicates whether performance details for scheduler phases (i.e. project discovery, dead connector check and
	 * such) should be logged. Requires {@link #LOG_PERFORMANCE_DETAILS} and the
	 * {@link EFeatureToggle#ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS} toggle.
	 */
	private static final boolean LOG_SCHEDULER_PERFORMANCE_DETAILS =
			LOG_PERFORMANCE_DETAILS && EFeatureToggle.ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS.isEnabled();

	/**
	 * Maximum time we sleep between trying to find jobs before the delay is reset by performing some work.
	 */
	private static final int MAX_SLEEP_TIME_MILLIS = 200;

	/**
	 * The constant name of the profiling phase which covers all profiling activities for project progress reporting.
	 */
	private static final String PROGRESS_REPORTING_PHASE_NAME = "progress reporting";

	/**
	 * The constant name of the profiling phase which covers all profiling activities for project discovery.
	 */
	private static final String PROJECT_DISCOVERY_PHASE_NAME = "project discovery";

	/**
	 * The constant name of the profiling phase which covers all profiling activities for periodic job scheduling.
	 */
	private static final String PERIODIC_JOB_SCHEDULING_PHASE_NAME = "periodic job scheduling";

	/**
	 * The constant name of the profiling phase which covers all profiling activities for job search.
	 */
	private static final String JOB_SEARCH_PHASE_NAME = "job search";

	/**
	 * The constant name of the profiling phase which covers all profiling activities for dead connector checks.
	 */
	private static final String DEAD_CONNECTOR_CHECK_PHASE = "dead connector check";

	/**
	 * The constant name of the profiling phase which covers all profiling activities for job progress updates.
	 */
	private static final String JOB_PROGRESS_UPDATE_PHASE_NAME = "job progress update";

	/** Set of constant profiling phases for administrative tasks. */
	private static final Set<String> ADMINISTRATIVE_PHASE_NAMES = Set.of(PROGRESS_REPORTING_PHASE_NAME,
			PROJECT_DISCOVERY_PHASE_NAME, PERIODIC_JOB_SCHEDULING_PHASE_NAME, JOB_SEARCH_PHASE_NAME,
			DEAD_CONNECTOR_CHECK_PHASE, JOB_PROGRESS_UPDATE_PHASE_NAME);

	/** The ID of this worker. */
	private final String workerId;

	/** Status information about all worker threads of this node. */
	private final WorkerClusterStatus clusterStatus;

	/** Status of this worker thread. */
	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	/** The generator for obtaining new unique IDs. */
	private final DurableIdGenerator idGenerator;

	/** The worker configuration passed in by the main config. */
	private final InstanceConfiguration instanceConfiguration;

	private final File tempDirectory;

	/**
	 * A simple barrier variable which indicates whether the worker may be interrupted at the moment or not. See
	 * {@link #interruptIfPossible()} to understand why this is needed.
	 * 
	 * <b>This variable is purely for optimization of interrupts and not meant for synchronization, e.g. it would be a
	 * bug to access this variable without synchronization from other threads.</b>
	 */
	private boolean mayBeInterrupted = false;

	/**
	 * A shutdown manager lock that tells the application when shutting down to not do certain things, like closing
	 * open files.
	 */
	private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/**
	 * This value indicates how long we sleep in the loop after each iteration. It is updated dynamically at the end
	 * of each iteration. If the current iteration did something we directly start polling again as we might have a
	 * lot of work to do. However, if nothing happened this iteration we increase the delay up to a maximum of
	 * {@link #MAX_SLEEP_TIME_MILLIS}.
	 */
	private long sleepDelayMillis = 1;

	private final IndexLayer indexLayer;

	/** The worker index should only be used by the worker thread and the worker tasks. */
	private final WorkerIndex workerIndex;

	private final DeltaIndex deltaIndex;

	private final VirtualStoreIndex virtualStoreIndex;

	private final ProjectIndex projectIndex;

	/** A lock provider for obtaining cross-service project locks. */
	private final ILockProvider lockProvider;

	/**
	 * In memory operations and caches for periodic job scheduling (instance connectors, triggercache, ...).
	 * 
	 * The entries of this cache are accessed via {@link SchedulingData#runOnAllProjects(java.util.function.Consumer)}
	 * or {@link SchedulingData#getNextUnlockedProject(ProjectSchedulingFilter, boolean)}.
	 */
	private final SchedulingData schedulingData;

	/** Record keeper for profiling activities within the currently running worker thread. */
	private final WorkerThreadProfilingHelper profilingHelper;

	/** Runnable that can be executed to wake up other worker threads in the local instance (if any are present). */
	private final Runnable workerWakeupAction;

	/**
	 * Creates a new worker thread for the indicated worker ID. All necessary locking and data structures are passed via
	 * the given arguments.
	 */
	public WorkerThread(String workerId, WorkerClusterStatus clusterStatus,
			InstanceConfiguration instanceConfiguration, IndexLayer indexLayer, ILockProvider lockProvider,
			SchedulingData schedulingData, DurableIdGenerator idGenerator, Runnable workerWakeupAction)
			throws StorageException {
		super();

		setName("Melnevo Worker " + workerId);
		setDaemon(true);

		this.workerId = workerId;
		this.clusterStatus = clusterStatus;
		threadStatus = clusterStatus.createThreadStatus(workerId);
		this.instanceConfiguration = instanceConfiguration;
		this.indexLayer = indexLayer;
		workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		deltaIndex = indexLayer.openGlobalIndex(DeltaIndex.class);
		virtualStoreIndex = indexLayer.openGlobalIndex(VirtualStoreIndex.class);
		projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		this.lockProvider = lockProvider;
		this.schedulingData = schedulingData;
		this.idGenerator = idGenerator;
		this.workerWakeupAction = workerWakeupAction;
		profilingHelper = new WorkerThreadProfilingHelper(workerId, threadStatus, indexLayer);

		setPriority(WORKER_PRIORITY);

		// Each worker gets its own directory under the system temp directory, named by its worker
		// ID.
		tempDirectory = new File(FileSystemUtils.getTmpDir(), workerId);

		try {
			FileSystemUtils.ensureDirectoryExists(tempDirectory);
		} catch (IOException e) {
			LOGGER.fatal("Could not create temporary directory " + tempDirectory + ": " + e.getMessage(), e);
			// The constructor continues after requesting shutdown, so the thread object is still
			// fully built.
			ShutdownManager.getInstance().shutdown();
		}
		ShutdownManager.getInstance().addShutdownHook(() -> {
			try {
				cleanTempDir(tempDirectory);
			} catch (IOException e) {
				// The shutdown hook wraps a cleanup IOException as RuntimeException.
				throw new RuntimeException(e);
			}
		});

		registerMessageListener();

	}

	private void registerMessageListener() {
		indexLayer.getMessageBroker().registerListener(workerId, new IMessageListener() {

			@Override
			public void receive(String messageString) {
				Messages.WorkerThreadMessageBase message = deserializeMessageString(messageString);
				if (message != null) {
					handleMessage(message);
				}
			}

			// A message that cannot be deserialized is logged and dropped by returning null, so
			// one bad message does not break the listener.
			private static Messages.@Nullable WorkerThreadMessageBase deserializeMessageString(
					String messageString) {
				try {
					return JsonUtils.deserializeFromJson(messageString, Messages.WorkerThreadMessageBase.class);
				} catch (JsonSerializationException e) {
					LOGGER.error("Could not deserialize message: " + "%s".formatted(messageString));
					return null;
				}
			}
		});
	}

	private void handleMessage(Messages.WorkerThreadMessageBase message) {
		// Only CancelTriggerMessage is handled. Any other deserialized subtype throws
		// UnsupportedOperationException from inside the message listener.
		if (message instanceof Messages.CancelTriggerMessage cancelTriggerMessage) {
			// Locking threadStatus keeps the project, task name and commit consistent while they
			// are compared and the task is cancelled. The commit may be null on both sides, which
			// Objects.equals treats as a match.
			synchronized (threadStatus) {

				// Only cancel if the message refers to the trigger we're currently working on
				if (Objects.equals(cancelTriggerMessage.project, threadStatus.getProjectId())
						&& Objects.equals(cancelTriggerMessage.taskName, threadStatus.getTaskName())
						&& Objects.equals(cancelTriggerMessage.commit, threadStatus.getCommit())) {
					threadStatus.cancelTask(cancelTriggerMessage.interrupt);
				} else {
					LOGGER.info("Skipping cancellation of trigger %s as it is different from the current one (%s, %s, %s)"
							.formatted(cancelTriggerMessage, threadStatus.getProjectId(),
									threadStatus.getTaskName(), threadStatus.getCommit()));
				}

			}
			return;
		}

		throw new UnsupportedOperationException("Unknown message: " + message);
	}

	/** {@inheritDoc} */
	@Override
	public void loop() {
		waitForValidLicense();

		threadStatus.getOverallBusyTimer().beginBusyPhase();
		try {
			// Any Throwable from the work is logged and swallowed, so a failing iteration never
			// ends the loop. The sleep delay keeps its old value in that case.
			sleepDelayMillis = determineNewSleepDelay(performWork(), sleepDelayMillis);
		} catch (OutOfMemoryError e) {
			handleOutOfMemoryError(e);
		} catch (Throwable t) {
			handleFatalError(t);
		} finally {
			// clear any potential interrupt signal, this would disrupt our sleep below
			Thread.interrupted();
		}

		threadStatus.getOverallBusyTimer().beginWaitingPhase();
		// Both this block and interruptIfPossible lock this thread object. An interrupt from
		// interruptIfPossible can therefore only be issued while the flag is true, which covers
		// just the sleep below and never job execution.
		synchronized (this) {
			mayBeInterrupted = true;
		}
		ThreadUtils.sleep(sleepDelayMillis);
		synchronized (this) {
			mayBeInterrupted = false;
		}

		// we allow work to call interrupt outside of the synchronized block above. As long as we are still running
		// this is fine.
		Thread.interrupted();
	}

	/** Handle an OutOfMemoryError by recording it in the {@link CriticalSystemStateIndex}. */
	private void handleOutOfMemoryError(OutOfMemoryError e) {
		try {
			indexLayer.openGlobalIndex(CriticalSystemStateIndex.class)
					.setStatus(CriticalSystemStateIndex.CriticalSystemStatus.createOutOfMemoryStatus());
		} catch (StorageException storageException) {
			LOGGER.error("Error writing critical system state: " + storageException.getMessage(),
					storageException);
		}
		handleFatalError(e);
	}

	/** Handle a fatal error by writing a corresponding message to the regular log and the worker log. */
	private void handleFatalError(Throwable t) {
		String message = "Fatal error in worker thread: " + t.getMessage();
		LOGGER.error(message, t);
		logFatalErrorInWorkerLog(message, t);
	}

	/** Log the given message and throwable as a fatal error message into the worker log index. */
	private void logFatalErrorInWorkerLog(String message, Throwable t) {
		try {
			WorkerLogIndex workerLogIndex = indexLayer.openGlobalIndex(WorkerLogIndex.class);

			long time = System.currentTimeMillis();
			LoggingEventTransport loggingEvent = new LoggingEventTransport(
					message + "\n" + StringUtils.obtainStackTrace(t), ELogLevel.FATAL, time);
			CommitDescriptor commit = CommitDescriptor.createUnbranchedDescriptor(1);
			JobDescriptor job = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
					SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, ETriggerType.PRIVILEGED,
					this.getClass().getName(), null, false, "perform work", false);
			WorkerLogData workerLogData = WorkerLogData.create(workerId, time, job,
					job.getInternalProjectId(), commit, Collections.singletonList(loggingEvent),
					Collections.emptyList(), ETriggerExecutionResult.FAILED_BADLY);
			workerLogIndex.insertWorkerLog(workerLogData);
		} catch (StorageException e) {
			LOGGER.error("Error writing worker log: " + e.getMessage(), e);
		}
	}

	/**
	 * Calculates the next sleep delay, which is used for slowly increasing the delay of the worker when no immediate
	 * work is expected.
	 * 
	 * @param hadWork
	 *            true if the previous iteration of the worker thread had work to perform.
	 * @param currentSleepDelay
	 *            the current sleep delay before {@link #performWork()} is called.
	 * @return the new sleep delay to be used.
	 */
	@VisibleForTesting
	protected long determineNewSleepDelay(boolean hadWork, long currentSleepDelay) {
		// After an iteration with work the next sleep is 0 ms. Otherwise the delay doubles, with a
		// floor of 5 so that 0 does not stay 0, and is capped at MAX_SLEEP_TIME_MILLIS. Starting
		// from 0 this gives 10, 20, 40, 80, 160, then 200 for every later idle iteration.
		if (hadWork) {
			return 0;
		}
		// problem when sleepDelayMillis is 0, so we start with low value here
		return Math.min(MAX_SLEEP_TIME_MILLIS, 2 * Math.max(5, currentSleepDelay));
	}

	/**
	 * Interrupt the worker thread if it's currently in a state where interrupting is safe. Definitely use this and not
	 * the plain {@link #interrupt()} method as this will not interrupt if the thread is in a state where an interrupt
	 * would have undesired effects.
	 */
	public void interruptIfPossible() {
		synchronized (this) {
			if (mayBeInterrupted) {
				interrupt();
			}
		}
	}

	/**
	 * Performs the administrative tasks, supports parallel execution of other jobs and processes the next jobs found.
	 * 
	 * @return true if any work was performed
	 */
	private boolean performWork() {
		boolean hadWork = false;

		threadStatus.getSchedulingTimer().beginBusyPhase();

		if (schedulingData.isProjectDiscoveryNeeded()) {
			runProjectDiscovery();
			hadWork = true;
		}

		if (runPeriodicJobScheduling()) {
			hadWork = true;
		}

		if (schedulingData.isDeadConnectorCheckNeeded()) {
			if (runDeadConnectorCheck()) {
				hadWork = true;
			}
		}

		// Keep taking over parallel tasks of other workers until none are left. Only after that
		// does this thread look for a job of its own.
		while (supportParallelExecutionOfOtherJob()) {
			hadWork = true;
		}

		// The extracted list holds at most one job, see findNextJobs.
		List<ScheduledJob> extractedJobs = findNextJobs();

		// Job execution below is deliberately outside the scheduling busy phase, so the scheduling
		// timer only measures discovery, periodic scheduling, dead connector checks, support work
		// and job search.
		threadStatus.getSchedulingTimer().beginWaitingPhase();

		if (!extractedJobs.isEmpty()) {
			hadWork = true;

			for (ScheduledJob job : extractedJobs) {

				boolean deleted = processJob(job);

				// A job whose project was deleted gets neither a progress update nor a wakeup of
				// the other workers.
				if (!deleted) {
					publishJobProgress(job);
					workerWakeupAction.run();
				}
			}
		}
		return hadWork;
	}

	/** Tries to discover new projects. */
	private void runProjectDiscovery() {
		profilingHelper.startPhase(PROJECT_DISCOVERY_PHASE_NAME, null);
		try {
			new ProjectDiscoveryHelper(projectIndex, schedulingData, lockProvider).runProjectDiscovery();
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		}
		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/** Runs periodic scheduling for all ticks that are due when scheduling is not already in progress. */
	private boolean runPeriodicJobScheduling() {
		Lock lock = clusterStatus.getPeriodicJobSchedulingLock();
		// Only one thread of this node runs periodic scheduling at a time. Threads that lose the
		// tryLock skip it and report no work from it.
		if (!lock.tryLock()) {
			return false;
		}
		try {
			boolean hadWork = false;
			// hadWork becomes true as soon as at least one tick is due. An empty tick list yields
			// false.
			for (int tick : schedulingData.getPeriodicSchedulingData().getPeriodicSchedulingTicks()) {
				runPeriodicJobScheduling(tick);
				hadWork = true;
			}
			return hadWork;
		} finally {
			lock.unlock();
		}
	}

	/** Find periodic jobs, which are due in the given tick, and schedule them. */
	private void runPeriodicJobScheduling(int tick) {
		profilingHelper.startPhase(PERIODIC_JOB_SCHEDULING_PHASE_NAME, null);

		schedulingData.runOnAllProjects((projectData) -> {
			projectData.runWithPeriodicJobSupport((periodicJobSupport) -> {
				try {
					periodicJobSupport.schedulePeriodicJobs(tick, false);
				} catch (StorageException e) {
					// Attribute the error to the failing project. The other projects are still
					// processed.
					profilingHelper.setProjectId(resolveToPublicId(projectData.getInternalProjectId()));
					profilingHelper.reportError(e);
				}
			});
		});

		// Wake up the other local workers after each tick so they can pick up the jobs that were
		// just scheduled.
		workerWakeupAction.run();
		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/** Resolves the given internal project ID to a public ID. */
	private PublicProjectId resolveToPublicId(InternalProjectId internalProjectId) {
		try {
			return indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
		} catch (StorageException e) {
			// Falling back to the internal ID string means error reporting still has a project ID
			// when the lookup itself fails.
			return new PublicProjectId(internalProjectId.toString());
		}
	}

	/**
	 * Runs the dead connector check on all projects, unless another thread is already running it.
	 * 
	 * @return <code>true</code> if the check was run.
	 */
	private boolean runDeadConnectorCheck() {
		Lock lock = clusterStatus.getDeadConnectorCheckLock();
		// Same single-runner rule as periodic scheduling. startPhase is inside the try so that
		// endPhase in finally always pairs with it.
		if (!lock.tryLock()) {
			return false;
		}
		try {
			profilingHelper.startPhase(DEAD_CONNECTOR_CHECK_PHASE, null);
			schedulingData.runOnAllProjects((projectData) -> {
				try {
					projectData.runDeadConnectorCheck();
				} catch (StorageException e) {
					profilingHelper.setProjectId(resolveToPublicId(projectData.getInternalProjectId()));
					profilingHelper.reportError(e);
				}
			});
			// The timestamp is updated even if single projects failed, because their errors are
			// only reported.
			schedulingData.updateLastDeadConnectorCheckTimesteamp();
			return true;
		} finally {
			lock.unlock();
			profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
		}

	}

	/**
	 * Tries to find threads of other workers that process a phase that is executed in parallel. In this case one of
	 * the parallel tasks is executed on the thread of this worker.
	 * 
	 * @return <code>true</code> if a parallel task could be found to execute.
	 */
	private boolean supportParallelExecutionOfOtherJob() {
		Optional<Pair<WorkerClusterStatus.WorkerThreadStatus, Runnable>> threadAndTask = clusterStatus
				.findWorkerInNeedOfExecutionSupport();
		if (threadAndTask.isEmpty()) {
			return false;
		}
		WorkerClusterStatus.WorkerThreadStatus supportedThread = threadAndTask.get().getFirst();
		// The supporting counter is raised before the task runs and lowered after the log data has
		// been handed over.
		supportedThread.getSupportingWorkers().incrementAndGet();
		// Reset again by threadStatus.clear at the end of this method.
		threadStatus.setSupportedWorker(supportedThread.getWorkerId());

		WorkerJobExecutor currentExecutor = supportedThread.getCurrentExecutor();
		CCSMAssert.isNotNull(currentExecutor, () -> "CurrentExecutor should never be 'null' here.");
		ScheduledJob scheduledJob = supportedThread.getScheduledJob();
		CCSMAssert.isNotNull(scheduledJob, () -> "ScheduledJob should never be 'null' here.");
		// Log lines written while running the borrowed task carry the supported job's context.
		WorkerJobExecutor.fillThreadContextForLog4J(scheduledJob);

		long startTime = System.currentTimeMillis();
		// Log events collected from here on, together with the elapsed time since startTime, are
		// attached to the supported worker's executor below rather than to this worker.
		MelnevoLogAppender.init();
		threadAndTask.get().getSecond().run();

		supportedThread.participateInTaskExecution();

		// partial log will be attached to supported worker
		currentExecutor.appendParallelExecutionData(MelnevoLogAppender.getLogEvents(),
				System.currentTimeMillis() - startTime, scheduledJob, startTime, supportedThread.getWorkerId());

		supportedThread.getSupportingWorkers().decrementAndGet();
		threadStatus.clear();

		return true;
	}

	private List<ScheduledJob> findNextJobs() {
		profilingHelper.startPhase(JOB_SEARCH_PHASE_NAME, null);

		List<ScheduledJob> extractedJobs = new ArrayList<>();

		ProjectSchedulingFilter filter;
		try {
			filter = workerIndex.getSchedulingFilterAccess().get();
		} catch (StorageException e) {
			profilingHelper.reportError(e);
			return extractedJobs;
		}

		// here we simply make several tries that also take into account that projects may not be scheduled due to
		// being locked. If the first one fails lets just schedule another project that's not locked and hope we find
		// something. Then repeat this until we have nothing left or found something.
		int maxAttempts = schedulingData.getProjectCount() + 1;
		for (int i = 0; i < maxAttempts && extractedJobs.isEmpty(); i++) {
			Optional<ProjectSchedulingData> projectSchedulingData = schedulingData
					.getNextUnlockedProject(filter, i == 0);
			if (projectSchedulingData.isPresent()) {
				projectSchedulingData.get().runWithSchedulingHelper((schedulingHelper) -> {
					try {
						schedulingHelper.extractAndAssignNextAssignableJob().ifPresent(extractedJobs::add);
					} catch (StorageException | TriggerCompilationException e) {
						profilingHelper.setProjectId(resolveToPublicId(schedulingHelper.getInternalProjectId()));
						profilingHelper.reportError(e);
					}
				});
			}
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);

		return extractedJobs;
	}

	/**
	 * Processes the given {@link ScheduledJob} by executing it and returning whether the project has been deleted.
	 */
	private boolean processJob(ScheduledJob scheduledJob) {
		PublicProjectId publicProjectId = resolveToPublicId(scheduledJob.getProjectId());

		// "job execution" is not in ADMINISTRATIVE_PHASE_NAMES, so isAdministrativePhaseName
		// returns false for this phase.
		profilingHelper.startPhase("job execution", publicProjectId);

		threadStatus.startTask(publicProjectId, scheduledJob.getTriggerName(), scheduledJob.getSchedulingCommit(),
				scheduledJob.getJob().isCancelable());

		try {
			return processJobWithoutErrorHandling(scheduledJob);
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
			return false;
		} finally {
			if (shutdownLock.isInNoShutdownRegion()) {
				// just an additional safe guard in case we bailed out of the
				// job execution with an exception without leaving the region
				// cleanly
				shutdownLock.exitNoShutdownRegion();
			}

			// Job execution phases are always ended with detail logging turned off.
			profilingHelper.endPhase(false);
		}
	}

	private boolean processJobWithoutErrorHandling(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		JobExecutionResult executionResult = executeJob(scheduledJob);

		// A deleted project drops its cached scheduling data. The true result tells performWork to
		// skip progress publishing.
		if (executionResult.isDeleted()) {
			schedulingData.invalidateProject(scheduledJob.getProjectId());
			return true;
		}

		schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getProjectId())
				.runWithPeriodicJobSupport((periodicJobSupport) -> {
					try {
						// If completion reports true, the project's cached scheduling data is
						// invalidated. Persisting errors are only logged, and the method still
						// returns false.
						if (new JobCompletionSupport(scheduledJob.getProjectId(), deltaIndex, virtualStoreIndex,
								periodicJobSupport, indexLayer).completeJob(scheduledJob, executionResult,
								this::handleFatalError)) {
							schedulingData.invalidateProject(scheduledJob.getProjectId());
						}
					} catch (StorageException | TriggerCompilationException e) {
						LOGGER.error("Critical error while persisting results for job " + scheduledJob.getJob()
								+ ": " + e.getMessage(), e);
					}
				});

		return false;
	}

	/**
	 * Assigns the next job to be executed to the local {@link WorkerJobExecutor}. After this this method registers the
	 * executor with the current {@link WorkerClusterStatus.WorkerThreadStatus}, calls
	 * {@link WorkerJobExecutor#executeJob(ScheduledJob)} and finally after that performs some cleanup tasks.
	 */
	@VisibleForTesting
	protected JobExecutionResult executeJob(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		WorkerJobExecutor workerJobExecutor = new WorkerJobExecutor(workerId, instanceConfiguration, indexLayer,
				deltaIndex, virtualStoreIndex, projectIndex,
				schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getProjectId()).getTriggerCache(),
				lockProvider, tempDirectory, shutdownLock, idGenerator, this::executeInParallel);
		// Other workers read the executor and job from this status in
		// supportParallelExecutionOfOtherJob and assert that both are non-null. They must
		// therefore be set before executeJob can offer parallel tasks.
		threadStatus.setCurrentExecutorAndJob(workerJobExecutor, scheduledJob);
		try {
			return workerJobExecutor.executeJob(scheduledJob);
		} finally {
			// just to be safe we clean up here
			threadStatus.resetCurrentExecutorAndJob();
		}
	}

	/**
	 * Offers all tasks for parallel execution, in which other worker threads may participate, and collects the
	 * results. At most one task is executed sequentially in the current thread.
	 * 
	 * @throws ExecutionException
	 *             when a task fails.
	 */
	private <R, T> R executeInParallel(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
			throws ExecutionException {
		// Zero or one task runs directly in this thread and nothing is offered to other workers.
		// With no tasks the result is the finisher applied to an empty container.
		if (tasks.size() <= 1) {
			return executeSequentially(tasks, collector);
		}
		List<Future<T>> futures = submitTasksForParallelExecution(tasks);
		// Called after all tasks are offered and before blocking on their futures, matching the
		// call that a supporting worker makes after its task.
		threadStatus.participateInTaskExecution();

		return waitForExecutionOfTasks(futures, collector);
	}

	/** Sequential execution of {@link Callable}s. */
	private static <R, T, A> R executeSequentially(Collection<Callable<T>> tasks,
			Collector<T, A, R> collector) throws ExecutionException {
		// The first failing task stops the remaining ones. ExecutionException is rethrown as is,
		// and any other exception is wrapped in one.
		A resultContainer = collector.supplier().get();
		BiConsumer<A, T> accumulator = collector.accumulator();
		try {
			for (Callable<T> task : tasks) {
				accumulator.accept(resultContainer, task.call());
			}
			return collector.finisher().apply(resultContainer);
		} catch (ExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
	}

	/**
	 * This method transforms all {@link Callable} objects into {@link FutureTask} objects, puts those in a list and
	 * submits them to the current thread status.
	 */
	private <T> List<Future<T>> submitTasksForParallelExecution(Collection<Callable<T>> tasks) {
		List<Future<T>> futures = new ArrayList<>();
		for (Callable<T> task : tasks) {
			// Wrapping in FutureTask lets whichever thread runs the task deliver its result or
			// exception to future.get below.
			FutureTask<T> future = new FutureTask<>(task);
			futures.add(future);
			threadStatus.offerParallelTask(future);
		}
		return futures;
	}

	/**
	 * This method returns the collected results once all {@link Future}s terminate or throws an
	 * {@link ExecutionException} if any of the {@link Future}s fail.
	 */
	private static <T, A, R> R waitForExecutionOfTasks(List<Future<T>> futures, Collector<T, A, R> collector)
			throws ExecutionException {
		List<Throwable> allExceptions = new ArrayList<>();

		A intermediate = collector.supplier().get();
		BiConsumer<A, T> accumulator = collector.accumulator();
		// All futures are awaited even after a failure, and results are accumulated in the order
		// of the task collection.
		for (Future<T> future : futures) {
			try {
				accumulator.accept(intermediate, future.get());
			} catch (InterruptedException e) {
				allExceptions.add(e);
			} catch (ExecutionException e) {
				// Store the task's own exception so that a single failure is rethrown with its
				// original cause, not doubly wrapped.
				if (e.getCause() != null) {
					allExceptions.add(e.getCause());
				} else {
					allExceptions.add(e);
				}
			}
		}
		reportAndThrow(allExceptions);

		return collector.finisher().apply(intermediate);
	}

	private static void reportAndThrow(List<Throwable> allExceptions) throws ExecutionException {
		// One failure is rethrown with its own cause. Several failures are each logged and
		// replaced by one generic exception. With no failures the method returns normally.
		if (allExceptions.size() == 1) {
			Throwable throwable = allExceptions.get(0);
			if (throwable instanceof ExecutionException executionException) {
				throw executionException;
			}
			throw new ExecutionException(throwable);
		}
		if (!allExceptions.isEmpty()) {
			allExceptions.forEach(exception -> LOGGER.error(exception.getMessage(), exception));
			throw new ExecutionException(new RuntimeException(
					"Encountered multiple exceptions during concurrent execution! See log for details."));
		}
	}

	/** Publishes the current project progress for the given job. */
	private void publishJobProgress(ScheduledJob job) {
		profilingHelper.startPhase(JOB_PROGRESS_UPDATE_PHASE_NAME, resolveToPublicId(job.getProjectId()));

		try {
			schedulingData.getOrCreateProjectSchedulingData(job.getProjectId())
					.runWithProjectProgressPublisher((publisher) -> {
						try {
							publisher.publishProgress(job);
						} catch (StorageException e) {
							LOGGER.error("Failure during publishing of project progress: " + e.getMessage(), e);
						}
					});
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/**
	 * Deletes the given temp directory, retrying for a short time if it still exists. If it is a file, it is deleted
	 * as well.
	 */
	static void cleanTempDir(File tempDirectory) throws IOException {
		// For a directory, deletion is retried for about 100 ms with 10 ms pauses, and IOException
		// is thrown if it still exists. A plain file at that path is deleted with a warning, and
		// failure there is only logged. If nothing exists, nothing happens.
		if (tempDirectory.isDirectory()) {

			FileSystemUtils.deleteRecursively(tempDirectory);

			if (!tempDirectory.exists()) {
				return;
			}

			Instant start = Instant.now();

			while (tempDirectory.exists() && start.until(Instant.now(), ChronoUnit.MILLIS) < 100) {
				FileSystemUtils.deleteRecursively(tempDirectory);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// do nothing; this is only delaying or stopping the loop of cleanups;
				}
			}

			if (tempDirectory.exists()) {
				throw new IOException(
						"Could not clean up temp directory " + tempDirectory + ". Directory still exists.");
			}
		} else if (tempDirectory.exists()) {
			LOGGER.warn(
					"Temp directory " + tempDirectory + " is a file, not a directory. We are deleting it.");
			try {
				FileSystemUtils.deleteFile(tempDirectory);
			} catch (IOException e) {
				LOGGER.error("Could not delete \"temp dir\" file.", e);
			}
		}
	}

	/** Waits until a valid license is available. */
	private void waitForValidLicense() {
		boolean loggedMissingLicense = false;
		LicenseManager licenseManager = LicenseManager.getInstance();

		// The license is checked again every 10 seconds. The error is logged only once per call,
		// and the thread status shows the waiting task meanwhile.
		while (licenseManager.getLicense() == null || licenseManager.getLicense().getExpired()) {
			threadStatus.startTask(null, "Waiting for valid license", null, false);

			if (!loggedMissingLicense) {
				LOGGER.error("No valid license. No analyses will be executed anymore.");
				loggedMissingLicense = true;
			}
			ThreadUtils.sleep(Duration.ofSeconds(10).toMillis());
		}
	}

	/** Returns whether the given phase is an administrative one. */
	public static boolean isAdministrativePhaseName(String phaseName) {
		// Phase names outside this set, e.g. "job execution", count as non-administrative.
		return ADMINISTRATIVE_PHASE_NAMES.contains(phaseName);
	}

	/**
	 * Defines messages that can be sent between worker threads as JSON strings.
	 */
	public static class Messages {

		/** Base class for all worker thread specific messages */
		@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "type")
		private static abstract class WorkerThreadMessageBase {
			@Override
			public String toString() {
				// Used when a message is printed, for example in the skip log line of
				// handleMessage.
				return JsonUtils.serializeToJSON(this);
			}
		}

		/**
		 * Allows to cancel a trigger that is currently being executed.
		 */
		public static final class CancelTriggerMessage extends WorkerThreadMessageBase {

			@JsonProperty("project")
			private final PublicProjectId project;

			@JsonProperty("taskName")
			private final String taskName;

			@JsonProperty("commit")
			private final @Nullable CommitDescriptor commit;

			@JsonProperty("interrupt")
			private final boolean interrupt;

			@JsonCreator
			public CancelTriggerMessage(
					@JsonProperty("project") PublicProjectId project,
					@JsonProperty("taskName") String taskName,
					@JsonProperty("commit") @Nullable CommitDescriptor commit,
					@JsonProperty("interrupt") boolean interrupt) {
				this.project = project;
				this.taskName = taskName;
				this.commit = commit;
				this.interrupt = interrupt;
			}

		}
	}
}
