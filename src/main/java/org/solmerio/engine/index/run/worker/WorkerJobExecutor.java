/*
 * Runs one scheduled job on a worker thread and records its outcome in the indexes. executeJob
 * wraps the index layer in per-job decorators for multithreaded reads, storage profiling and
 * interrupt awareness. It then fills the Log4j thread context, empties the temp directory and
 * dispatches by trigger type to the privileged or the block-based path. Each path runs its
 * trigger, writes critical-event, interaction, parse and worker logs, and maps the trigger's state
 * to a JobExecutionResult. Any throwable becomes an unrecoverable-error result with a fatal worker
 * log, and performance data is written from the finally block after every job. Assisting threads
 * add log events and execution time through appendParallelExecutionData, and the running analysis
 * step sits in an atomic reference so cancelStep can reach it from another thread.
 */
package org.solmerio.engine.index.run.worker;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.CriticalSystemStateIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ETriggerExecutionResult;
import org.solmerio.engine.index.core.GlobalInteractionLogIndex;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectInteractionLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.VirtualStoreIndex;
import org.solmerio.engine.index.core.WorkerLogData;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.step.AnalysisStepContext;
import org.solmerio.engine.index.core.step.IAnalysisStep;
import org.solmerio.engine.index.core.step.IParallelTaskExecutor;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.performance.IThreadMemoryMonitor;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.AssignedJobs;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.run.scheduling.TriggerCache;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;
import org.solmerio.engine.persistence.store.util.InterruptAwareStorageSystemProviderDecorator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Central class for executing a {@link ScheduledJob}.
 */
public class WorkerJobExecutor {

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Log4j ThreadContext key for the job descriptor's string form; it is one of the four keys
	 * that executeJob removes together after each job.
	 */
	private static final String THREAD_CONTEXT_JOB_FIELD = "job";

	/**
	 * ThreadContext key for the scheduled job's trigger name.
	 */
	private static final String THREAD_CONTEXT_TRIGGER_FIELD = "trigger";

	/**
	 * ThreadContext key for the job's project ID string.
	 */
	private static final String THREAD_CONTEXT_PROJECT_ID_FIELD = "project";

	/**
	 * ThreadContext key for the scheduling commit; it is set to the literal text "null" when the
	 * job has none, so the key is present for every job.
	 */
	private static final String THREAD_CONTEXT_COMMIT_FIELD = "commit";

	/**
	 * Lets the finally block in executeJob clear every job key in one call. The free "context" key
	 * from setAdditionalLog4jContext is not in this list; the next fillThreadContextForLog4J call
	 * clears it instead.
	 */
	private static final List<String> THREAD_CONTEXT_FIELDS = List.of(THREAD_CONTEXT_JOB_FIELD, THREAD_CONTEXT_TRIGGER_FIELD, THREAD_CONTEXT_PROJECT_ID_FIELD, THREAD_CONTEXT_COMMIT_FIELD);

	/**
	 * Default amount of time that we will wait before logging a warning that a job
	 * was running for an unusual time.
	 */
	private static final int DEFAULT_ACCEPTABLE_JOBS_DURATION_MS = 1000 * 60 * 15;

	/**
	 * The maximum amount of time a job should be running. Jobs that take longer will be reported with a warning.
	 * <p>
	 * The value can be modified by setting the JVM flag {@code -Dcom.melnevo.worker.max-job-duration=30},
	 * to change the threshold to 30 milliseconds (instead of the default {@value #DEFAULT_ACCEPTABLE_JOBS_DURATION_MS}).
	 */
	private static final long MAX_JOBS_DURATION = Integer.parseInt(System.getProperty(
			"com.melnevo.worker.max-job-duration", Integer.toString(DEFAULT_ACCEPTABLE_JOBS_DURATION_MS)));

	/** ID of this worker thread. */
	private final String workerId;

	/** Configuration of the instance. */
	private final InstanceConfiguration instanceConfiguration;

	/**
	 * Undecorated index layer. The logging and performance methods write through this field, not
	 * through the per-job decorated copy, so those writes bypass the job's StorageProfiler and are
	 * not counted in its call numbers.
	 */
	private final IndexLayer indexLayer;

	/**
	 * Target of the key deltas written by dumpDeltas; it is also handed to the block-based trigger
	 * executor.
	 */
	private final DeltaIndex deltaIndex;

	/**
	 * Used to discard the virtual stores a block-based job wrote whenever its result is a
	 * reschedule, rollback, failure or a success without a usable output commit.
	 */
	private final VirtualStoreIndex virtualStoreIndex;

	/**
	 * Only read when building the cross-project lock support for block-based triggers.
	 */
	private final ProjectIndex projectIndex;

	/** Used to find and cache triggers. */
	private final TriggerCache triggerCache;

	/** Lock server implementation. */
	private final ILockProvider lockProvider;

	/** The path to the workers temporary directory. */
	private final File tempDirectory;

	/**
	 * Entered once a block-based trigger has finished and its logs are written, before virtual
	 * stores are discarded or deltas are dumped.
	 */
	private final ShutdownLock shutdownLock;

	/**
	 * Supplies the ID under which each split delta piece is stored; every non-empty piece draws a
	 * fresh ID.
	 */
	private final DurableIdGenerator idGenerator;

	/** Task executor for worker and assistants. */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/**
	 * Read after a privileged trigger runs: getLog4jMessages feeds the interaction log and
	 * getMessages feeds the worker log entry. The instance lives as long as this executor, not
	 * just one job.
	 */
	private final RecordingLoggerWrapper recordingLoggerWrapper = new RecordingLoggerWrapper();

	/**
	 * Execution time in milliseconds added by jobs executed in parallel via the
	 * {@link #appendParallelExecutionData} method.
	 */
	private final AtomicLong additionalExecutionTimeMillis = new AtomicLong(0);

	/** Used to store any log events appended via the {@link #appendParallelExecutionData} method. Must be synchronized. */
	private final List<LogEvent> additionalLogEvents = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Holds the analysis step that is running now, or null. withAnalysisStep sets and clears it
	 * with compare-and-set, and cancelStep reads it, possibly from another thread.
	 */
	private final AtomicReference<IAnalysisStep> currentlyExecutedStep = new AtomicReference<>();

	/** Constructor. */
	public WorkerJobExecutor(String workerId, InstanceConfiguration instanceConfiguration, IndexLayer indexLayer,
							 DeltaIndex deltaIndex, VirtualStoreIndex virtualStoreIndex, ProjectIndex projectIndex,
							 TriggerCache triggerCache, ILockProvider lockProvider, File tempDirectory,
							 ShutdownLock shutdownLock, DurableIdGenerator idGenerator,
							 IParallelTaskExecutor parallelTaskExecutor) {
		// Only stores collaborators; no storage or file access happens until executeJob is called.
		this.workerId = workerId;
		this.instanceConfiguration = instanceConfiguration;
		this.indexLayer = indexLayer;
		this.deltaIndex = deltaIndex;
		this.virtualStoreIndex = virtualStoreIndex;
		this.projectIndex = projectIndex;
		this.triggerCache = triggerCache;
		this.lockProvider = lockProvider;
		this.tempDirectory = tempDirectory;
		this.shutdownLock = shutdownLock;
		this.idGenerator = idGenerator;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/** Executes the given scheduled job. */
	public JobExecutionResult executeJob(ScheduledJob scheduledJob) throws StorageException {
		// Taken before any setup, so the reported duration and the max-duration check include
		// decoration, temp-dir cleaning and all logging up to the finally block.
		long startTime = System.currentTimeMillis();

		StorageProfiler storageProfiler = createStorageProfiler();
		// The decorations apply only to this job's usedIndexLayer, which both trigger paths
		// receive. The StorageProfiler in the chain therefore counts the trigger's storage calls,
		// and logPerformanceData later reads its call count and time.
		IndexLayer usedIndexLayer = indexLayer
				.decorate(new MultiThreadedReadsStorageSystemProviderDecorator()) // allow multithreaded reads
				.decorate(storageProfiler)
				.decorate(new InterruptAwareStorageSystemProviderDecorator());

		// Starts peak-memory recording for this thread; logPerformanceData reads the maximum for
		// the same thread ID, so both must run on the calling thread.
		IThreadMemoryMonitor.MEMORY_MONITOR.startRecording(Thread.currentThread().getId());
		SectionProfilingMonitor profilingMonitor = new SectionProfilingMonitor();

		// assume success, but catch exceptions
		ETriggerExecutionResult executionResult = ETriggerExecutionResult.RUN_SUCCESSFULLY;

		// Everything that can fail for the job sits inside this try, so any exception or error,
		// including one from the temp-dir preparation, ends in the catch block below.
		try {
			LOGGER.info("Starting job {} at {}", scheduledJob.getJob(), startTime);

			// Filled before prepareTempDir and the trigger run, so their log lines already carry
			// the job, trigger, project and commit fields.
			fillThreadContextForLog4J(scheduledJob);

			// If the temp directory cannot be emptied, created or written, the IOException skips
			// the trigger entirely and the job reports an unrecoverable error.
			prepareTempDir();

			// A switch expression over the enum must cover every constant, so adding a trigger
			// type fails compilation until a case is added here.
			return switch (scheduledJob.getJob().getTriggerType()) {
				case PRIVILEGED -> executePrivilegedTrigger(scheduledJob, startTime, usedIndexLayer, profilingMonitor);
				case BLOCK -> executeBlockBasedTrigger(scheduledJob, startTime, usedIndexLayer, profilingMonitor);
			};
		} catch (Throwable t) {
			// Builds a diagnostic listing every job the project's progress index currently shows
			// as assigned. The failing job is flagged by equals, and the project is shown by its
			// primary public ID and its internal ID.
			AssignedJobs assignedJobs = new AssignedJobs(usedIndexLayer.openProgressIndex(scheduledJob.getProjectId()));
			StringBuilder errorMessage = new StringBuilder("Jobs currently running in project '")
					.append(indexLayer.resolveToPrimaryPublicProjectId(scheduledJob.getProjectId())).append("' (")
					.append(scheduledJob.getProjectId()).append("):\n");

			for (ScheduledJob job : assignedJobs.getAllJobs()) {
				errorMessage.append("\t");
				// The failing job is matched with equals against the assigned list; if the
				// progress index no longer holds it, no line is flagged.
				if (job.equals(scheduledJob)) {
					errorMessage.append("[FAILING JOB] ");
				}
				errorMessage.append(job).append("\n");
			}

			// Overwriting the assumed success here makes the finally block log the performance
			// entry with FAILED_BADLY.
			executionResult = ETriggerExecutionResult.FAILED_BADLY;
			LOGGER.fatal("Had a serious error during trigger execution: " + t.getMessage(), t);
			LOGGER.fatal("This might indicate inconsistencies between the scheduler and the worker.");
			LOGGER.fatal(errorMessage.toString());
			// If writing this fatal log throws a StorageException, that exception leaves
			// executeJob in place of the result below, after the finally block has run.
			logFatalException(scheduledJob.getJob(), startTime, t);

			return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR);
		} finally {
			// Runs after success and failure alike, so the next job on this thread never starts
			// with stale job, trigger, project or commit keys.
			ThreadContext.removeAll(THREAD_CONTEXT_FIELDS);

			LOGGER.info("Finished job {} at {}", scheduledJob.getJob(), System.currentTimeMillis());
			try {
				// A StorageException while writing performance data is swallowed, so it can never
				// replace the job's result or its original exception.
				logPerformanceData(scheduledJob.getJob(), startTime, storageProfiler, profilingMonitor, executionResult);
			} catch (StorageException ignored) {
				// nothing we can do here
			}
		}
	}

	/**
	 * The detailed profiler is chosen only under LOG_PERFORMANCE_DETAILS. logPerformanceData casts
	 * to DetailedStorageProfiler under the same flag, so the two checks must stay in step or the
	 * cast fails.
	 */
	private static @NonNull StorageProfiler createStorageProfiler() {
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			return new DetailedStorageProfiler(false);
		} else {
			return new StorageProfiler();
		}
	}

	/**
	 * Fills the thread-bound {@link ThreadContext} so that it can be included via the pattern layout.
	 */
	/* package */static void fillThreadContextForLog4J(ScheduledJob scheduledJob) {
		ThreadContext.put(THREAD_CONTEXT_JOB_FIELD, scheduledJob.getJob().toString());
		ThreadContext.put(THREAD_CONTEXT_TRIGGER_FIELD, scheduledJob.getTriggerName());
		ThreadContext.put(THREAD_CONTEXT_PROJECT_ID_FIELD, scheduledJob.getProjectId().toString());
		// Drops any free context left by setAdditionalLog4jContext during an earlier job on this
		// thread.
		ThreadContext.remove("context");

		CommitDescriptor schedulingCommit = scheduledJob.getSchedulingCommit();
		// A job without a scheduling commit still gets the commit key, with the text "null", so
		// layouts that reference it show a value.
		if (schedulingCommit != null) {
			ThreadContext.put(THREAD_CONTEXT_COMMIT_FIELD, schedulingCommit.toString());
		} else {
			ThreadContext.put(THREAD_CONTEXT_COMMIT_FIELD, "null");
		}
	}

	/** Allows setting an additional free context to be output in the log including this thread. */
	public static void setAdditionalLog4jContext(String contextInformation) {
		// This key is not in THREAD_CONTEXT_FIELDS, so it outlives the job's finally block and is
		// removed only when the next job fills the context.
		ThreadContext.put("context", contextInformation);
	}

	/**
	 * Executes a scheduled job for a privileged trigger.
	 */
	private JobExecutionResult executePrivilegedTrigger(ScheduledJob scheduledJob, long startTime, IndexLayer indexLayer,
														IProfilingMonitor profilingMonitor) throws SolmeRioException, TriggerCompilationException, IOException {
		// Privileged triggers are built by class name for every job and not looked up through
		// triggerCache; a compilation failure throws TriggerCompilationException into executeJob's
		// catch block.
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(scheduledJob.getTriggerName());

		// Gathers every commit the trigger emits through the context callback. The first one
		// becomes the result's commit for rollback and success results.
		List<CommitDescriptor> outputCommits = new ArrayList<>();
		// The trigger receives the decorated index layer passed in, so its storage calls are
		// profiled, while lockProvider is handed over both directly and through the step context.
		trigger.init(scheduledJob.getJob(), indexLayer, lockProvider, instanceConfiguration,
				new AnalysisStepContext(scheduledJob.getSchedulingCommit(), scheduledJob.getJob().getPublicProjectId(),
						profilingMonitor, outputCommits::add, tempDirectory, parallelTaskExecutor, lockProvider));

		TriggerExecutionResultWrapper executionResult;
		// Registers the trigger as the current step so cancelStep can reach it; try-with-resources
		// unregisters it even when execution throws.
		try (SilentAutoClosable ignoredCleanup = withAnalysisStep(trigger)) {
			// Returns the trigger's final state together with its earliest reschedule timestamp,
			// which only the reschedule branch below reads.
			executionResult = AnalysisTriggerExecutorBase.executeAndHandleExceptions(trigger, indexLayer.openGlobalIndex(
					CriticalSystemStateIndex.class), outputCommits);
		}

		// The critical event is written before the interaction and worker logs; all three use the
		// undecorated field layer, not the profiled one.
		logCriticalEvent(scheduledJob.getJob(), startTime);

		logInteractions(scheduledJob.getJob(), recordingLoggerWrapper.getLog4jMessages());

		logPrivilegedTriggerResult(scheduledJob.getJob(), startTime, executionResult.state);

		// Maps trigger states to job results: FAILED_BADLY becomes COMPLETED_WITH_ERROR,
		// reschedule and rollback keep their meaning, and every other state is treated as success.
		if (executionResult.state == ETriggerExecutionResult.FAILED_BADLY) {
			return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_WITH_ERROR);
		} else if (executionResult.state == ETriggerExecutionResult.RESCHEDULE_REQUESTED) {
			// A reschedule time still in the future is passed on; one already in the past is
			// dropped. For example, a timestamp five seconds ago yields a plain
			// RESCHEDULE_REQUESTED result with no time.
			if (executionResult.earliestRescheduleTimestamp > System.currentTimeMillis()) {
				return new JobExecutionResult(JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED, null, null, null,
						executionResult.earliestRescheduleTimestamp);
			} else {
				return new JobExecutionResult(JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED);
			}
		} else if (executionResult.state == ETriggerExecutionResult.ROLLBACK_REQUESTED) {
			// A rollback result carries the first commit the trigger emitted through the context
			// callback.
			return new JobExecutionResult(JobExecutionResult.EJobResult.ROLLBACK_REQUESTED, outputCommits.get(0));
		} else {
			// When the trigger emitted no commit, the job's scheduling commit is used as the
			// output commit of the success result.
			if (outputCommits.isEmpty()) {
				outputCommits.add(scheduledJob.getSchedulingCommit());
			}

			// Only the trigger's post-scheduler action decides between plain success and project
			// deletion.
			JobExecutionResult.EJobResult resultState = determineSuccessfulResult(trigger);
			return new JobExecutionResult(resultState, outputCommits.get(0));
		}
	}

	/** Determines the result of a successfully executed privileged trigger. */
	private static JobExecutionResult.EJobResult determineSuccessfulResult(ITrigger trigger) {
		// A DELETE_PROJECT action turns success into COMPLETED_WITH_PROJECT_DELETION; every other
		// action yields COMPLETED_SUCCESSFULLY.
		if (trigger.getPostTriggerSchedulerAction() == EPostTriggerSchedulerAction.DELETE_PROJECT) {
			// known successful cases of project deletion
			return JobExecutionResult.EJobResult.COMPLETED_WITH_PROJECT_DELETION;
		}
		return JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY;
	}

	/** If needed, logs a critical event in the critical event index. */
	private void logCriticalEvent(JobDescriptor job, long startTime) throws StorageException {
		// Non-critical jobs write nothing here; they appear only in the normal worker log.
		if (!job.isCritical()) {
			return;
		}

		InternalProjectId projectId = job.getInternalProjectId();

		// The end time is taken now, so it covers the trigger run but not the logging that
		// follows. The commit goes through replaceRollbackRequestedCommitDescriptor first.
		CriticalEventShortWorkerLog shortLog = new CriticalEventShortWorkerLog(workerId, projectId,
				job.getTriggerName(), startTime, System.currentTimeMillis(), replaceRollbackRequestedCommitDescriptor(
				job), job.getSchedulingReason(), job.getRollbackId());

		// Jobs of the maintenance project go to the global critical-event index; all others go to
		// the project's non-historized index.
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(CriticalEventWorkerLogIndex.class).insertWorkerLog(shortLog);
		} else {
			ProjectCriticalEventWorkerLogIndex index = indexLayer.openNonHistorizedProjectIndex(
					ProjectCriticalEventWorkerLogIndex.class, projectId);
			index.insertWorkerLog(shortLog);
		}
	}

	/**
	 * For a {@link RollbackTrigger} whose scheduling commit is a {@link RollbackRequestedCommitDescriptor}, returns
	 * the first scheduling hint of that descriptor (or {@code null} if there is none).
	 * <p>
	 * In all other cases, the scheduling commit of the job is returned unchanged.
	 */
	@VisibleForTesting
	static @Nullable CommitDescriptor replaceRollbackRequestedCommitDescriptor(JobDescriptor job) {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		// The trigger-name check comes first: a rollback-request descriptor on any other trigger
		// is returned as is.
		if (!job.getTriggerName().equals(RollbackTrigger.class.getName())) {
			return schedulingCommit;
		}
		if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
			return schedulingCommit;
		}
		UnmodifiableList<CommitDescriptor> schedulingHints = ((RollbackRequestedCommitDescriptor) schedulingCommit).getSchedulingHints();
		// For example, hints [c1, c2] give c1, while an empty hint list gives null instead of the
		// descriptor.
		if (schedulingHints.isEmpty()) {
			return null;
		}
		return schedulingHints.get(0);
	}

	/** Logs the result of a privileged trigger in the {@link ProjectWorkerLogIndex}. */
	private void logPrivilegedTriggerResult(JobDescriptor job, long startTime, ETriggerExecutionResult instanceState)
			throws StorageException {
		// Delete and reanalyze jobs skip the worker log because the project index is destroyed by
		// those jobs anyway.
		if (SchedulingConstants.isDeleteOrReanalyze(job)) {
			// Nothing to log as the index will be destroyed.
			return;
		}

		// Privileged jobs record no input deltas, so an empty list is passed.
		insertWorkerLogIntoIndex(job, WorkerLogData.create(workerId, startTime, job, job.getInternalProjectId(),
				recordingLoggerWrapper.getMessages(), Collections.emptyList(), instanceState));
	}

	/** Inserts a worker log into the appropriate storage (global vs. per project). */
	private void insertWorkerLogIntoIndex(JobDescriptor job, WorkerLogData workerLogData) throws StorageException {
		InternalProjectId projectId = job.getInternalProjectId();
		// The same maintenance test as for critical events decides global versus project storage
		// for both the log and its digest.
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(WorkerLogIndex.class).insertWorkerLog(workerLogData);
			// The digest index is passed as a supplier, so it is opened only when the log contains
			// warnings or errors.
			insertLogEntryDigest(() -> indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class), workerLogData);
		} else {
			indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, projectId)
					.insertWorkerLog(workerLogData);
			insertLogEntryDigest(
					() -> indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, projectId),
					workerLogData);
		}
	}

	/**
	 * Logs message digests for warnings and errors in the regarding index
	 */
	private static void insertLogEntryDigest(
			SupplierWithException<WorkerLogDigestIndexBase, StorageException> digestIndexSupplier,
			WorkerLogData workerLogData) throws StorageException {
		// Logs with only info-level or lower messages get no digest entry.
		if (!workerLogData.hasErrorsOrWarnings()) {
			return;
		}
		digestIndexSupplier.get().insertDigestForLogEntry(workerLogData);
	}

	/** Executes a scheduled job for a block-based trigger. */
	private JobExecutionResult executeBlockBasedTrigger(ScheduledJob scheduledJob, long startTime,
														IndexLayer indexLayer, IProfilingMonitor profilingMonitor) throws SolmeRioException, IOException, TriggerCompilationException {
		// Block-based triggers come from triggerCache; an unknown trigger name throws
		// SolmeRioException, which executeJob reports as an unrecoverable error.
		ITrigger trigger = triggerCache.findTrigger(scheduledJob.getJob())
				.orElseThrow(() -> new SolmeRioException("Job references invalid trigger: " + scheduledJob.getTriggerName()));

		// checkedCast fails when the cached trigger is not an AnalysisTrigger, and that failure
		// also lands in executeJob's catch block.
		AnalysisTrigger analysisTrigger = CCSMAssert.checkedCast(trigger, AnalysisTrigger.class);

		// Opened once and handed both to the executor's constructor and to execute, so both see
		// the same project storage.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(scheduledJob.getProjectId());

		// Create trigger executor
		WorkerAnalysisTriggerExecutor executor = new WorkerAnalysisTriggerExecutor(scheduledJob,
				analysisTrigger.getDescription(), tempDirectory, deltaIndex, virtualStoreIndex, idGenerator,
				projectStorageSystem, parallelTaskExecutor, lockProvider);
		// The profiling monitor set here is the one logPerformanceData later appends to the
		// performance entry.
		executor.setProfilingMonitor(profilingMonitor);

		// Execute trigger job
		ICrossProjectLockSupport crossProjectLockSupport = ICrossProjectLockSupport.createForProject(
				scheduledJob.getProjectId(), projectIndex, lockProvider);
		// Passing withAnalysisStep lets the executor register each step it runs, so cancelStep can
		// reach it; the single-slot rule of withAnalysisStep applies.
		executor.execute(triggerCache, projectStorageSystem, indexLayer.openGlobalStorageSystem(),
				crossProjectLockSupport, this::withAnalysisStep);

		// -> Trigger execution finished

		logExecutionResults(scheduledJob, startTime, executor);

		// Everything after this point discards or writes stores, so it runs inside the no-shutdown
		// region.
		shutdownLock.enterNoShutdownRegion();

		// Analyze results from executor

		CommitDescriptor outputCommit = executor.getCommit();
		// Reschedule, rollback and failure all discard the job's written virtual stores before
		// returning; only the success path may keep them.
		TriggerExecutionResultWrapper executionResult = executor.getExecutionResult();
		if (executionResult.state == ETriggerExecutionResult.RESCHEDULE_REQUESTED) {
			virtualStoreIndex.discardVirtualStores(executor.getWrittenVirtualStoreNameToId().values());
			// As on the privileged path, a reschedule time already in the past is dropped, but
			// here the output commit is always carried along.
			if (executionResult.earliestRescheduleTimestamp > System.currentTimeMillis()) {
				return new JobExecutionResult(JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED, outputCommit, null,
						null, executionResult.earliestRescheduleTimestamp);
			} else {
				return new JobExecutionResult(JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED, outputCommit);
			}
		} else if (executionResult.state == ETriggerExecutionResult.ROLLBACK_REQUESTED) {
			virtualStoreIndex.discardVirtualStores(executor.getWrittenVirtualStoreNameToId().values());
			return new JobExecutionResult(JobExecutionResult.EJobResult.ROLLBACK_REQUESTED, outputCommit);
		} else if (executionResult.state == ETriggerExecutionResult.FAILED_BADLY) {
			virtualStoreIndex.discardVirtualStores(executor.getWrittenVirtualStoreNameToId().values());
			return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_WITH_ERROR, outputCommit);
		} else {
			// Every remaining state, including plain success, goes through
			// buildJobExecutionResult.
			return buildJobExecutionResult(scheduledJob, executor, outputCommit);
		}
	}

	/**
	 * Turns a successful block-based run into a result carrying output deltas and virtual stores;
	 * both stay null when there is no usable output commit.
	 */
	private JobExecutionResult buildJobExecutionResult(ScheduledJob scheduledJob, WorkerAnalysisTriggerExecutor executor, CommitDescriptor outputCommit) throws StorageException {
		// Dump deltas
		PairList<String, Long> outputDeltas = null;
		Map<String, Long> virtualStores = null;
		// Deltas are dumped and virtual stores kept only for a real output commit. A null commit
		// or a rollback-request descriptor discards the stores and returns null deltas.
		if (outputCommit != null && !(outputCommit instanceof RollbackRequestedCommitDescriptor)) {
			outputDeltas = dumpDeltas(executor.recordingStores, deltaIndex, scheduledJob,
					executor.getTrigger().getMaxOutputDeltaSize());
			virtualStores = executor.getWrittenVirtualStoreNameToId();
		} else {
			virtualStoreIndex.discardVirtualStores(executor.getWrittenVirtualStoreNameToId().values());
		}

		// A success result carries no reschedule time, hence 0.
		return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, outputCommit, outputDeltas,
				virtualStores, 0);
	}

	/** Logs the execution results of a job. */
	private void logExecutionResults(ScheduledJob scheduledJob, long startTime, WorkerAnalysisTriggerExecutor executor)
			throws StorageException {
		// The order below matters: parse events are stripped from the merged list before it is
		// turned into the worker log and the interaction log.
		JobDescriptor job = scheduledJob.getJob();

		// Returns a fresh mutable list, which handleParsingErrors then shrinks.
		List<LogEvent> loggingEvents = mergeLogEvents(executor);

		// Removes parse events from loggingEvents, so they end up only in the ParseLogIndex and
		// not in the worker or interaction logs.
		handleParsingErrors(job, loggingEvents);

		// Built before the critical event and interactions are written, but inserted last, so a
		// StorageException from those writes skips the normal worker log.
		WorkerLogData workerLogData = WorkerLogData.create(workerId, startTime, job, job.getInternalProjectId(),
						LoggingEventTransport.convertFromLog4j(loggingEvents),
				executor.getInputDeltas(), executor.getExecutionResult().state);

		// log critical event
		logCriticalEvent(job, startTime);

		// log interactions
		logInteractions(job, loggingEvents);

		// log normal event
		insertWorkerLogIntoIndex(job, workerLogData);
	}

	/** Merges logs from main trigger execution and assistance. */
	private List<LogEvent> mergeLogEvents(WorkerAnalysisTriggerExecutor executor) {
		// Without assistant events the executor's list is only copied. The copy matters because
		// handleParsingErrors removes entries from the returned list.
		if (additionalLogEvents.isEmpty()) {
			return new ArrayList<>(executor.getLoggingEvents());
		}

		List<LogEvent> loggingEvents = new ArrayList<>(executor.getLoggingEvents());
		loggingEvents.addAll(additionalLogEvents);
		// The sort is stable, so events with equal timestamps keep main-before-assistant order.
		// For example, main events at 10 and 30 ms plus an assistant event at 20 ms give 10, 20,
		// 30.
		loggingEvents.sort(Comparator.comparingLong(LogEvent::getTimeMillis));
		return loggingEvents;
	}

	/** Logs interactions. */
	private void logInteractions(JobDescriptor job, List<LogEvent> logEvents) throws StorageException {
		// Only events LoggingUtils marks as interaction logs are kept; with none, no index is
		// opened.
		List<LogEvent> interactionLogEvents = CollectionUtils.filter(logEvents, LoggingUtils::isInteractionLog);
		if (interactionLogEvents.isEmpty()) {
			return;
		}

		InternalProjectId projectId = job.getInternalProjectId();
		// Maintenance jobs use the global interaction index under the fixed maintenance project
		// ID; others use their own project's index with their internal ID.
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class)
					.insertInteractionLogs(ShortInteractionLog.convert(
							job.getTriggerName(), job.getSchedulingCommit(),
							SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
							interactionLogEvents));
		} else {
			indexLayer.openNonHistorizedProjectIndex(ProjectInteractionLogIndex.class, projectId)
					.insertInteractionLogs(ShortInteractionLog.convert(
							job.getTriggerName(), job.getSchedulingCommit(), projectId, interactionLogEvents));
		}
	}

	/**
	 * Handles errors occurring during SolmeRio's parsing step and stores them in the {@link ParseLogIndex}. Removes them
	 * from the logging events.
	 */
	private void handleParsingErrors(JobDescriptor job, List<LogEvent> logEvents) throws StorageException {
		// Unlike the other logs, parse logs have no maintenance branch: they always go to the
		// job's project-level ParseLogIndex.
		List<LogEvent> parseLogEvents = CollectionUtils.filter(logEvents, LoggingUtils::isParseLog);

		if (parseLogEvents.isEmpty()) {
			return;
		}

		// Entries are converted before removal and stamped with the job's scheduling commit, which
		// may be null.
		List<ParseLogEntry> logEntries = convertToParseLogEntries(parseLogEvents, job.getSchedulingCommit());

		// removeAll drops every event equal to a parse event, so the caller's list shrinks in
		// place.
		logEvents.removeAll(parseLogEvents);

		InternalProjectId projectId = job.getInternalProjectId();
		indexLayer.openNonHistorizedProjectIndex(ParseLogIndex.class, projectId).persistLogEntries(logEntries);
	}

	/** Converts each log event to a {@link ParseLogEntry} */
	public static @NonNull List<ParseLogEntry> convertToParseLogEntries(List<LogEvent> parseLogEvents,
																		@Nullable CommitDescriptor commit) {
		List<ParseLogEntry> logEntries = new ArrayList<>();
		for (LogEvent event : parseLogEvents) {
			// The cast assumes every event passed in has a ParseLogMessage; any other message type
			// throws ClassCastException.
			ParseLogMessage message = (ParseLogMessage) event.getMessage();

			// The origin step name must match an EParseLogOrigin constant exactly, or valueOf
			// throws IllegalArgumentException and the whole conversion fails.
			logEntries.add(new ParseLogEntry(EParseLogOrigin.valueOf(message.getParseLogOriginStep()),
					message.getFormattedMessage(), message.getUniformPath(), commit, message.getLineNumber()));
		}
		return logEntries;
	}

	/**
	 * Ensures that the temp directory is writable and is empty. Otherwise an exception is thrown which will prevent the
	 * current job to be executed but a later retry might work again.
	 */
	private void prepareTempDir() throws IOException {
		// Emptying runs first, then the directory is created if missing, then its writability is
		// checked; each failure throws before the trigger runs.
		WorkerThread.cleanTempDir(tempDirectory);
		FileSystemUtils.ensureDirectoryExists(tempDirectory);
		if (!tempDirectory.canWrite()) {
			throw new IOException("Temp directory " + tempDirectory + " exists, but is not writable.");
		}
	}

	/** Dumps all deltas to the {@link DeltaIndex}. */
	private PairList<String, Long> dumpDeltas(PairList<String, RecordingStore> recordingStores, DeltaIndex deltaIndex,
											  ScheduledJob scheduledJob, int maxDeltaSize) throws StorageException {
		// Maps store name to delta ID, one pair per split piece, so a store split three ways
		// appears three times.
		PairList<String, Long> outputDeltas = new PairList<>();
		// Collects ID-delta pairs for a single batch write after the loop.
		PairList<Long, KeyDelta> deltasToWrite = new PairList<>();
		for (int i = 0; i < recordingStores.size(); ++i) {
			// Index i addresses store name and recording store in parallel, so outputDeltas keeps
			// the order of recordingStores.
			KeyDelta baseDelta = recordingStores.getSecond(i).obtainDelta();

			// this rather common case is checked here as deltas are not
			// allowed to be empty in the DeltaIndex (because we then re-use
			// an ID for multiple deltas!)
			if (baseDelta.isEmpty()) {
				continue;
			}

			// Each piece gets its own ID. For example, if splitting yields three pieces, three IDs
			// are drawn and the store name is added three times to outputDeltas.
			for (KeyDelta delta : baseDelta.split(maxDeltaSize)) {
				// Split pieces are required to be non-empty, for the same ID-reuse reason as the
				// check above.
				CCSMAssert.isTrue(delta.size() > 0, "Obtained empty delta");

				long deltaId = idGenerator.getNextId();
				deltasToWrite.add(deltaId, delta);
				outputDeltas.add(recordingStores.getFirst(i), deltaId);
			}
		}

		// store deltas
		if (!deltasToWrite.isEmpty()) {
			// One putDeltas call writes all pieces; nothing is written when every store was empty.
			deltaIndex.putDeltas(deltasToWrite);
		}

		// The supplier form builds the message only when debug logging is enabled.
		LOGGER.debug(() -> "Output job: " + scheduledJob.getJob() + " (" +
				scheduledJob.getInputDeltaStoreNames() + " -> " + outputDeltas.extractFirstList());

		return outputDeltas;
	}

	/** Logs the provided exception to the worker log index. */
	private void logFatalException(JobDescriptor job, long startTime, Throwable t) throws StorageException {
		// The stack trace becomes a single FATAL event, timed now rather than at the failure's
		// start.
		LoggingEventTransport loggingEvent = new LoggingEventTransport(
				StringUtils.obtainStackTrace(t), ELogLevel.FATAL,
				System.currentTimeMillis());

		CommitDescriptor commit = job.getSchedulingCommit();
		// Without a scheduling commit, the descriptor from createUnbranchedDescriptor(1) is used,
		// because this create overload takes the commit explicitly.
		if (commit == null) {
			commit = CommitDescriptor.createUnbranchedDescriptor(1);
		}

		// Uses the same global-or-project routing as normal logs, and gets a digest entry since
		// the event is FATAL.
		insertWorkerLogIntoIndex(job, WorkerLogData.create(workerId, startTime, job, job.getInternalProjectId(), commit,
				Collections.singletonList(loggingEvent), Collections.emptyList(),
				ETriggerExecutionResult.FAILED_BADLY));
	}

	/** Logs performance data. */
	private void logPerformanceData(JobDescriptor job, long startTime, StorageProfiler storageProfiler,
									SectionProfilingMonitor profilingMonitor,
									ETriggerExecutionResult eTriggerExecutionResult) throws StorageException {
		// Opened through the undecorated field layer, so writing performance data does not add to
		// the profiler it reports.
		PerformanceIndexBase performanceIndex = indexLayer.openPerformanceIndex(job.getInternalProjectId());
		long durationMillis = System.currentTimeMillis() - startTime;
		InternalProjectId projectId = job.getInternalProjectId();

		// Maintenance jobs keep the LIVE_ANALYSIS default; other projects read their current state
		// from the progress index.
		EAnalysisState analysisState = EAnalysisState.LIVE_ANALYSIS;
		if (!SchedulingConstants.isMaintenance(projectId)) {
			analysisState = indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class,
					job.getInternalProjectId()).getAnalysisState();

			// The duration warning only applies to non-maintenance projects. With the default of
			// 900000 ms, a 1,200,000 ms job gets a WARN worker log entry. The threshold is parsed
			// with Integer.parseInt, so the property must hold an int value.
			if (durationMillis > MAX_JOBS_DURATION) {
				WorkerLogData workerLogData = WorkerLogData.create(workerId, startTime, job, projectId,
						List.of(new LoggingEventTransport(
								"Job took " + durationMillis + " milliseconds, " +
										"which is longer than " + MAX_JOBS_DURATION + " milliseconds . " +
										"To change the acceptable duration, set the JVM flag: " +
										"com.melnevo.worker.max-job-duration to a different millisecond threshold.",
								ELogLevel.WARN, DateTimeUtils.millisNow())), Collections.emptyList(),
						eTriggerExecutionResult);
				insertWorkerLogIntoIndex(job, workerLogData);
			}
		}

		// some internal jobs do not need to be logged as they take a long time and are irrelevant to performance
		if (!shouldLogPerformanceData(job)) {
			return;
		}

		// Combines duration, assistant time, peak thread memory and the profiler's storage call
		// count and time into one entry for this job.
		PerformanceDetailEntry entry = new PerformanceDetailEntry(analysisState, job.getTriggerName(),
				indexLayer.resolveToPrimaryPublicProjectId(job.getInternalProjectId()),
				workerId, job.getSchedulingCommit(), startTime, durationMillis,
				additionalExecutionTimeMillis.get(),
				IThreadMemoryMonitor.MEMORY_MONITOR.getMaxMemoryBytes(Thread.currentThread().getId()),
				storageProfiler.getNumberOfCalls(), storageProfiler.getTimeMillis());

		// Adds the section timings the trigger recorded on the monitor to the entry.
		profilingMonitor.appendToEntry(entry);

		// Detailed per-store statistics and the detail entry exist only under
		// LOG_PERFORMANCE_DETAILS; the aggregate is updated for every logged job.
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			entry.setStoreOperationStatisticsByStore(
					((DetailedStorageProfiler) storageProfiler).getOperationStatisticsByStore());
			performanceIndex.addDetailEntry(entry);
		}
		performanceIndex.updateAggregate(entry);
	}

	/** Filters out some jobs which take long and are irrelevant to performance. */
	private static boolean shouldLogPerformanceData(JobDescriptor job) {
		// Only privileged triggers are filtered; every block-based job is logged.
		if (job.getTriggerType() != ETriggerType.PRIVILEGED) {
			return true;
		}

		try {
			// Builds a trigger instance just to read its post-scheduler action.
			EPostTriggerSchedulerAction postTriggerSchedulerAction = PrivilegedTriggerBase
					.createTrigger(job.getTriggerName())
					.getPostTriggerSchedulerAction();
			return postTriggerSchedulerAction != EPostTriggerSchedulerAction.DELETE_PROJECT &&
					postTriggerSchedulerAction != EPostTriggerSchedulerAction.REANALYZE_PROJECT;
		} catch (TriggerCompilationException e) {
			// we don't need to worry about exceptions here as we already know that the trigger class will fail while executing
			return false;
		}
	}

	/** Stores data of a job executed in parallel by another worker thread. */
	/* package */ void appendParallelExecutionData(UnmodifiableList<LogEvent> logEvents, long durationMillis,
												   ScheduledJob scheduledJob, long startTime, String workerId) {
		// These events join the main executor's logs in mergeLogEvents, and the time is reported
		// as additional execution time by logPerformanceData.
		additionalLogEvents.addAll(logEvents);
		additionalExecutionTimeMillis.getAndAdd(durationMillis);

		try {
			// Writes a separate performance entry for the assisting work, with a scheduling reason
			// naming the assisted worker; a fresh profiler and monitor keep its storage numbers
			// apart from the main job's.
			logPerformanceData(scheduledJob.getJob()
							.copyWithNewSchedulingReason("Scheduled to assist worker " + workerId), startTime,
					createStorageProfiler(), new SectionProfilingMonitor(),
					ETriggerExecutionResult.RUN_SUCCESSFULLY);
		} catch (StorageException e) {
			// A storage failure here is only logged, so the assistant's events and time above are
			// kept.
			LOGGER.error(e);
		}
	}

	/**
	 * Marks the given step as currently executed. The returned closable unmarks it again.
	 */
	private SilentAutoClosable withAnalysisStep(IAnalysisStep step) {
		// Only one step may be registered at a time; a nested or overlapping call throws instead
		// of replacing the current step.
		if (!currentlyExecutedStep.compareAndSet(null, step)) {
			throw new IllegalStateException("There is already a different step being executed");
		}
		return () -> {
			// Closing checks identity, so it clears the slot only if this same step is still
			// registered.
			if (!currentlyExecutedStep.compareAndSet(step, null)) {
				throw new IllegalStateException("Unable to unset step %s as a different one is being executed."
						.formatted(step));
			}
		};
	}

	/**
	 * Cancels the currently executed step, if any.
	 *
	 * @param interrupt Whether the current executions have to be cancelled via an interrupt
	 */
	public void cancelStep(boolean interrupt) {
		// The reference is read once; null means no step is running and nothing is cancelled.
		ICancelable delegate = currentlyExecutedStep.get();
		if (delegate == null) {
			return;
		}
		delegate.cancel(interrupt);
	}
}
