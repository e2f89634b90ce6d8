package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CriticalSystemStateIndex;
import org.solmerio.engine.index.core.ETriggerExecutionResult;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.step.AnalysisStepBranchingLayerAccess;
import org.solmerio.engine.index.core.step.AnalysisStepContext;
import org.solmerio.engine.index.core.step.AnalysisStepDeltaSource;
import org.solmerio.engine.index.core.step.AnalysisStepGlobalIndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepIndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepIndexAccessBase;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.step.IAnalysisStep;
import org.solmerio.engine.index.core.step.IParallelTaskExecutor;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.run.scheduling.TriggerCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RollbackLogMessage;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.lang.SilentAutoClosable;

/**
 * Internal class responsible for executing an analysis step for a given commit. Allows access to the delta resulting
 * from the execution.
 */
public abstract class AnalysisTriggerExecutorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of our trigger. */
	private final String triggerName;

	/** The project this trigger runs on. */
	private final InternalProjectId projectId;

	/** Trigger parameters. */
	private final ListMap<String, Object> triggerParameters;

	private final IParallelTaskExecutor parallelTaskExecutor;

	private final ILockProvider lockProvider;

	private AnalysisTrigger trigger;

	/** Commit we are currently executing for. */
	private CommitDescriptor commit = null;

	/** Logging events recorded during the last execution of our block. */
	private UnmodifiableList<LogEvent> loggingEvents = CollectionUtils
			.asUnmodifiable(Collections.emptyList());

	/** Stores written by the current execution. */
	protected final PairList<String, RecordingStore> recordingStores = new PairList<>();

	/** Retrieved deltas for the current commit. */
	private final List<KeyDelta> inputDeltas = new ArrayList<>();

	/** Holds the monitoring for the step execution */
	private IProfilingMonitor profilingMonitor;

	/**
	 * Resolves commits, used to satisfy our block parameters.
	 */
	private final CommitResolver commitResolver = new CommitResolver();

	/** Keys of deltas that need to be generated during the current execution. */
	private final Set<String> requiredDeltas = new HashSet<>();

	/**
	 * In test mode, all write stores of the trigger are recorded if no deltas were requested explicitly.
	 */
	private boolean testMode = false;

	/**
	 * The result of the last execution. Will be <code>null</code> if the block has not been executed yet.
	 */
	private TriggerExecutionResultWrapper result;

	protected AnalysisTriggerExecutorBase(String triggerName, InternalProjectId projectId,
										  ListMap<String, Object> triggerParameters, IParallelTaskExecutor parallelTaskExecutor, ILockProvider lockProvider) {
		this.triggerName = triggerName;
		this.projectId = projectId;
		// Copied so that later changes to the caller's map do not affect the injected parameters.
		this.triggerParameters = new ListMap<>(triggerParameters);
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.lockProvider = lockProvider;
	}

	/**
	 * Sets the commit to generate data for. Should be set before Calculation.
	 */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/**
	 * Gives access to the current commit. If no commit was set, this returns <code>null</code>.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Add a delta to be returned on execution
	 *
	 * @param storeNames
	 * 			Index names of the expected deltas
	 */
	public void addExpectedDeltas(Collection<String> storeNames) {
		// A set, so requesting the same store twice records it only once.
		requiredDeltas.addAll(storeNames);
	}

	/**
	 * Gives access to the last set of logging events recorded while executing our block. If no block has been executed,
	 * returns an empty list.
	 */
	public UnmodifiableList<LogEvent> getLoggingEvents() {
		return loggingEvents;
	}

	/**
	 * Return a filtered subset of the logging events recorded while executing our block. Only events of the specified
	 * levels are included.
	 *
	 * @param levels
	 *            The set of log levels. Only messages with a matching level are added to the filtered set of log
	 *            messages.
	 */
	public List<LogEvent> getLoggingEventsForLevels(Set<ELogLevel> levels) {
		Set<Level> log4jLevels = levels.stream().map(ELogLevel::getLog4JLevel).collect(Collectors.toSet());
		// Exact match on each level, not a threshold. Asking for ERROR does not include FATAL.
		return CollectionUtils.filter(loggingEvents, log -> log4jLevels.contains(log.getLevel()));
	}

	/**
	 * Gives access to the result of the last execution.
	 */
	public TriggerExecutionResultWrapper getExecutionResult() {
		return result;
	}

	/**
	 * Executes in test mode: If no deltas were requested, all write stores of the trigger are recorded. If a commit is
	 * set but not yet known in the commit descriptor index, it is inserted there first. No cross-project locking is
	 * performed.
	 * <p>
	 * Exceptions thrown by the analysis step are caught and stored in the execution result returned by
	 * {@link #getExecutionResult()}.
	 *
	 * @param triggerCache
	 *            The trigger cache to look up triggers
	 * @param projectStorageSystem
	 * 			Storage system access for project storage
	 * @param globalStorageSystem
	 * 			Storage system access for global storage
	 *
	 * @throws StorageException
	 *             when accessing the storage fails
	 * @throws TriggerCompilationException
	 *             when trigger compilation fails.
	 */
	public void executeInTestMode(TriggerCache triggerCache, ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException {
		testMode = true;

		// Inserted before execution so that parent lookups and commit resolution during injection
		// can find the commit.
		checkAndUpdateCommitDescriptorIndex(projectStorageSystem);

		// No cross-project locks are taken, and the wrapper registers nothing, so no parallelism
		// or timeout monitoring is set up for the step.
		execute(triggerCache, projectStorageSystem, globalStorageSystem, new NonLockingLockSupport(), ignored -> SilentAutoClosable.empty());
	}

	/**
	 * Checks if the commit descriptor is found in the index and inserts it if not.
	 */
	private void checkAndUpdateCommitDescriptorIndex(ProjectStorageSystem projectStorageSystem) throws StorageException {
		if (commit == null) {
			return;
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		ParentedCommitDescriptor storedCommit = commitDescriptorIndex.getCommit(commit);
		if (storedCommit != null) {
			return;
		}

		// if there are commits on the same branch introduce a linear dependency to avoid leaving the
		// branch
		List<ParentedCommitDescriptor> commitsOnSameBranch = commitDescriptorIndex.getCommitsForBranch(commit.getBranchName());
		List<CommitDescriptor> parentCommits = Collections.emptyList();
		if (!commitsOnSameBranch.isEmpty()) {
			// Collections.max uses the natural ordering of the descriptors, so the greatest commit
			// already on the branch becomes the only parent. A branch with no commits gives the
			// new commit no parents.
			parentCommits = Collections.singletonList(Collections.max(commitsOnSameBranch));
		}
		ParentedCommitDescriptor parentedCommitDescriptor = new ParentedCommitDescriptor(commit, parentCommits);
		commitDescriptorIndex.insertCommit(parentedCommitDescriptor);

		CommitChildrenIndex commitChildrenIndex = projectStorageSystem.openProjectIndex(CommitChildrenIndex.class, null);
		// The children index is updated after the descriptor is stored, so both indices agree
		// about the new parent link.
		commitChildrenIndex.insertAsChildForParents(parentedCommitDescriptor);
	}

	/**
	 * Executes the trigger for the current commit.
	 * <p>
	 * The execution result can be obtained by calling {@link #getExecutionResult()}.
	 *
	 * @param triggerCache
	 *            The trigger cache to look up triggers
	 * @param projectStorageSystem
	 * 			  Storage system access for project storage
	 * @param globalStorageSystem
	 * 			  Storage system access for global storage
	 * @param lockSupport
	 *            Provides locking access for certain procedures.
	 * @param stepExecutionWrapper
	 *            A function that is called when an analysis step is created and ready for execution. The function
	 *            should set up parallelism and timeout monitoring and return a {@link SilentAutoClosable} that is
	 *            supposed to unregister that analysis step from the wrapper resources, which is automatically called
	 *            once the step execution finishes (also if an exception happened).
	 */
	public void execute(TriggerCache triggerCache, ProjectStorageSystem projectStorageSystem,
						GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport lockSupport,
						Function<IAnalysisStep, SilentAutoClosable> stepExecutionWrapper)
			throws StorageException, TriggerCompilationException {
		trigger = (AnalysisTrigger) triggerCache.getTrigger(triggerName, ETriggerType.BLOCK, projectId);

		// Must run before injection. getDecoratorToApply reads requiredDeltas while indices are
		// opened, so stores added later would not be recorded.
		if (requiredDeltas.isEmpty() && testMode) {
			requiredDeltas.addAll(trigger.getWriteStores());
		}

		// The step's context is built from commit and profilingMonitor at this point, so setCommit
		// and setProfilingMonitor must be called before execute.
		AnalysisStepBase instance = createAnalysisStepInstanceForCurrentTrigger(globalStorageSystem);

		MelnevoLogAppender.init();

		// Indices, deltas and parameters are injected before the wrapper and lock. Failures here
		// propagate to the caller and never reach executeAndHandleExceptions.
		injectAnalysisStepParameters(projectStorageSystem, globalStorageSystem, lockSupport, instance);

		List<LogEvent> injectionEvents = Collections.emptyList();
		try (SilentAutoClosable ignoredCleanup = stepExecutionWrapper.apply(instance)) {

			lockSupport.lock();
			// Initialized a second time, after the wrapper was applied and the lock taken; events
			// logged before this point are kept and combined with this appender's events.
			injectionEvents = new ArrayList<>(MelnevoLogAppender.getLogEvents());
			MelnevoLogAppender.init();

			CriticalSystemStateIndex criticalSystemStateIndex = globalStorageSystem
					.openGlobalIndex(CriticalSystemStateIndex.class);

			// Mutable list holding the current commit, or empty when no commit is set.
			// handleFatalExecutionError may clear it and put a single rollback descriptor in its
			// place, so it must not be an immutable list.
			ArrayList<CommitDescriptor> outputCommits = new ArrayList<>(Optional.ofNullable(commit).stream().toList());
			TriggerExecutionResultWrapper executionResult = executeAndHandleExceptions(instance,
					criticalSystemStateIndex, outputCommits);

			// The commit is replaced only when a rollback was requested. On success or on any
			// other failure, the commit set by the caller (or by the step through setCommit) stays
			// as it is.
			if (!outputCommits.isEmpty() && outputCommits.get(0) instanceof RollbackRequestedCommitDescriptor) {
				commit = outputCommits.get(0);
			}

			// Assigned only when nothing escapes the try block. executeAndHandleExceptions catches
			// every Throwable, so only failures in the wrapper, lock() or opening the critical
			// state index skip this and leave the previous result in place.
			result = executionResult;
		} finally {
			// Runs even when the wrapper, lock() or the step setup throws, so logging events are
			// refreshed on every path.
			lockSupport.unlock();

			List<LogEvent> allEvents = new ArrayList<>(injectionEvents);
			allEvents.addAll(MelnevoLogAppender.getLogEvents());
			loggingEvents = CollectionUtils.asUnmodifiable(allEvents);
		}
	}

	private @NonNull AnalysisStepBase createAnalysisStepInstanceForCurrentTrigger(
			GlobalStorageSystem globalStorageSystem) throws TriggerCompilationException, StorageException {
		Class<? extends AnalysisStepBase> stepClass = trigger.getAnalysisStepClass();
		PublicProjectId publicId = lookupPublicId(projectId, globalStorageSystem);

		// asSubclass throws ClassCastException if the trigger's step class does not extend
		// AnalysisStepBase.
		return createAnalysisStepInstanceForCurrentTrigger(stepClass.asSubclass(AnalysisStepBase.class), publicId);
	}

	private static @Nullable PublicProjectId lookupPublicId(InternalProjectId projectId, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// A missing project id yields a null public id, which is passed on to the step context.
		if (projectId == null) {
			return null;
		}
		return globalStorageSystem.openGlobalIndex(ProjectIndex.class).resolveProject(projectId).getPrimaryPublicId();
	}


	/**
	 * Creates the current analysis step class
	 */
	private AnalysisStepBase createAnalysisStepInstanceForCurrentTrigger(Class<? extends AnalysisStepBase> blockClass, PublicProjectId publicProjectId)
			throws TriggerCompilationException {
		try {
			// Requires a public no-argument constructor. Reflection failures and IOException from
			// initialization are all reported as TriggerCompilationException.
			AnalysisStepBase instance = blockClass.getConstructor().newInstance();
			initAnalysisStepInstance(instance, publicProjectId);
			return instance;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException | IOException e) {
			throw new TriggerCompilationException(
					"Could not create instance of block " + blockClass + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Initializes an analysis step instance, allowing other subclasses to specialize the configuration
	 */
	protected void initAnalysisStepInstance(AnalysisStepBase instance, PublicProjectId publicProjectId) throws TriggerCompilationException, IOException {
		// Passing this::setCommit lets the step replace the executor's commit during execution.
		instance.init(
				new AnalysisStepContext(commit, publicProjectId, profilingMonitor,
						this::setCommit, getTempDir(), parallelTaskExecutor, lockProvider));
	}

	AnalysisTrigger getTrigger() {
		return trigger;
	}

	/**
	 * Injects all parameters of an analysis step instance using reflection from the trigger definition
	 */
	private void injectAnalysisStepParameters(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport crossProjectLockSupport,
											  AnalysisStepBase instance)
			throws StorageException, TriggerCompilationException, AssertionError {

		// pull in all indices
		for (AnalysisStepIndexAccess indexAccess : trigger.getAnalysisStepInitializer().getIndexAccesses()) {
			indexAccess.setValue(instance, openProjectIndex(indexAccess, projectStorageSystem, crossProjectLockSupport));
		}
		for (AnalysisStepGlobalIndexAccess globalIndexAccess : trigger.getAnalysisStepInitializer().getGlobalIndexAccesses()) {
			globalIndexAccess.setValue(instance, openGlobalIndex(globalIndexAccess, globalStorageSystem, crossProjectLockSupport));
		}
		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : trigger.getAnalysisStepInitializer()
				.getBranchingLayerAccesses()) {
			branchingLayerAccess.setValue(instance, openBranchingLayer(branchingLayerAccess, projectStorageSystem, crossProjectLockSupport));
		}

		// pull in deltas
		for (AnalysisStepDeltaSource source : trigger.getAnalysisStepInitializer().getDeltaSources()) {
			// Store names are mapped through the trigger's renaming before the delta is fetched,
			// as they are for index access.
			KeyDelta delta = getDeltaForIndex(trigger.renameStoreName(source.getIndexName()));
			inputDeltas.add(delta);
			source.setDelta(instance, delta);

		}
		// configure parameters
		injectTriggerParameters(instance);
	}

	private void injectTriggerParameters(AnalysisStepBase instance) throws TriggerCompilationException {
		for (AnalysisStepParameter parameter : trigger.getAnalysisStepInitializer().getAnalysisStepParameters()) {
			List<Object> values = triggerParameters.getCollection(parameter.getName());
			// A missing or empty value list counts as absent. Optional parameters are then
			// skipped, required ones fail.
			if (CollectionUtils.isNullOrEmpty(values)) {
				if (parameter.isOptional()) {
					continue;
				}
				throw new TriggerCompilationException("Expected parameter for " + parameter);
			}
			parameter.setValue(instance, parameter.parseValues(values));
		}

		// Unused parameters are only logged and do not fail the execution.
		checkForUnusedTriggerParameters();
	}

	private void checkForUnusedTriggerParameters() {
		Set<String> unusedParameters = CollectionUtils.differenceSet(triggerParameters.getKeys(),
				CollectionUtils.map(trigger.getAnalysisStepInitializer().getAnalysisStepParameters(),
						AnalysisStepParameter::getName));
		if (!unusedParameters.isEmpty()) {
			LOGGER.error("Parameters supplied but not used by " + triggerName + ": "
					+ unusedParameters);
		}
	}

	/**
	 * Performs the execution of an analysis step, wrapping in a try block and handling known exceptions in a meaningful
	 * way
	 *
	 * @param step                         The analysis step to execute
	 * @param criticalSystemStateIndex     Index for writing the critical system status in case of OOM errors
	 * @param outputCommits                List of commits to commit after execution. This may be modified if the output is a
	 *                                     rollback commit
	 * @return a TriggerExecutionResultWrapper wrapping a TriggerExecutionResult.
	 */
	static TriggerExecutionResultWrapper executeAndHandleExceptions(IAnalysisStep step,
																	CriticalSystemStateIndex criticalSystemStateIndex, List<CommitDescriptor> outputCommits) {
		try {
			step.execute();
			return new TriggerExecutionResultWrapper(ETriggerExecutionResult.RUN_SUCCESSFULLY);
		} catch (OutOfMemoryError e) {
			try {
				criticalSystemStateIndex.setStatus(CriticalSystemStateIndex.CriticalSystemStatus.createOutOfMemoryStatus());
			} catch (StorageException storageException) {
				LOGGER.error("Error writing critical system status: " + storageException.getMessage(), storageException);
			}
			return new TriggerExecutionResultWrapper(
					handleFatalExecutionError(step, e, outputCommits));
		} catch (RescheduleRequestedException e) {
			return TriggerExecutionResultWrapper.forException(
					ETriggerExecutionResult.RESCHEDULE_REQUESTED, e);
		} catch (ExecutionCanceledException e) {
			// run has been cancelled and is considered successful
			return TriggerExecutionResultWrapper.forException(ETriggerExecutionResult.RUN_SUCCESSFULLY, e);
		} catch (Throwable t) {
			// unknown error, just escalate
			return TriggerExecutionResultWrapper.forException(
					handleFatalExecutionError(step, t, outputCommits), t);
		} finally {
			// Runs on every path, including success, when the step was canceled without throwing.
			if (step.isCanceled()) {
				LOGGER.warn("Execution was canceled");
			}
		}
	}

	private static @NonNull ETriggerExecutionResult handleFatalExecutionError(IAnalysisStep step, Throwable t,
																			  List<CommitDescriptor> outputCommits) {
		// A rollback request replaces all output commits with one rollback descriptor, which
		// execute then adopts as the current commit.
		if (t instanceof RepositoryNeedsRollbackException rootCause) {
			LOGGER.error(
					new RollbackLogMessage("Execution failed, requested reschedule: " + t.getMessage(),
							rootCause.getRollbackId()),
					t);

			outputCommits.clear();
			outputCommits.add(new RollbackRequestedCommitDescriptor(rootCause.getRollbackToAsSchedulingHints(),
					rootCause.getMessage(), rootCause.getRollbackId()));

			return ETriggerExecutionResult.ROLLBACK_REQUESTED;

		} else if (step.shouldRescheduleOnError()) {
			LOGGER.error("Execution failed, requested reschedule: " + t.getMessage(), t);
			return ETriggerExecutionResult.RESCHEDULE_REQUESTED;
		} else {
			LOGGER.fatal("Execution failed badly: " + t.getMessage(), t);
			return ETriggerExecutionResult.FAILED_BADLY;
		}
	}

	/**
	 * Opens an {@link IBranchingLayer} based on the {@link IndexSchema}.
	 */
	private IBranchingLayer openBranchingLayer(AnalysisStepBranchingLayerAccess branchingLayerAccess, SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport) throws StorageException, TriggerCompilationException {
		String storeName = trigger.renameStoreName(branchingLayerAccess.getIndexName());
		IndexSchema schema = schemaAwareStorageSystem.getSchema();
		SchemaEntry schemaEntry = schema.getEntry(storeName);
		if (schemaEntry == null) {
			throw new TriggerCompilationException("Could not find entry for store " + storeName + " in the schema!");
		}
		if (schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
			throw new TriggerCompilationException(
					"Can not access branching layer for store " + storeName + " as it is marked virtual!");
		}

		IStore store = IndexSchema.applyStoreOptions(schemaEntry, schemaAwareStorageSystem.openStore(storeName), true,
				null, schemaAwareStorageSystem, null);

		crossProjectLockSupport.collectNeededLocks(schemaEntry, store);

		return IBranchingLayer.create(store, schemaEntry);
	}

	/**
	 * Opens an index in a schema aware manner (index classes are initialized according to {@link IndexSchema} entries).
	 */
	private Object openGlobalIndex(AnalysisStepIndexAccessBase indexAccess,
								   GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException {
		try {
			return switch (indexAccess.getAccessMode()) {
				case READ_ONLY, READ_WRITE -> openIndexPlain(indexAccess, globalStorageSystem,
						crossProjectLockSupport);
				// The previous-revision modes need a commit history and a branching layer, so they
				// are rejected for global storage.
				default -> CCSMAssert.fail("Access mode not supported for global storage system.");
			};

		} catch (AssertionError e) {
			// Rewrapped so that the failure names the index and access mode that could not be
			// opened.
			throw errorWithIndexAccessInfo(e, indexAccess);
		}

	}

	/**
	 * Opens an index in a schema aware manner (index classes are initialized according to {@link IndexSchema} entries).
	 */
	private Object openProjectIndex(AnalysisStepIndexAccessBase indexAccess,
									ProjectStorageSystem projectStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		try {
			// No default branch: the switch covers all four access modes, so adding a mode forces
			// a decision here.
			return switch (indexAccess.getAccessMode()) {
				case READ_ONLY, READ_WRITE -> openIndexPlain(indexAccess, projectStorageSystem,
						crossProjectLockSupport);
				case PREVIOUS_REVISION_READ_ONLY, ALL_PARENT_REVISIONS_READ_ONLY -> openPreviousIndex(
						indexAccess, projectStorageSystem, crossProjectLockSupport);
			};

		} catch (AssertionError e) {
			throw errorWithIndexAccessInfo(e, indexAccess);
		}

	}

	private static @NonNull AssertionError errorWithIndexAccessInfo(AssertionError assertionError,
																	AnalysisStepIndexAccessBase indexAccess) {
		return new AssertionError("Could not open index " + indexAccess.getIndexName() + " in mode "
				+ indexAccess.getAccessMode(), assertionError);
	}

	/**
	 * Open index for writing or explicit history access (cf. AnalysisStepIndexAccessMode for details)
	 */
	private IStorageIndex openIndexPlain(AnalysisStepIndexAccessBase indexAccess, SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport) throws StorageException {
		IndexSchema schema = schemaAwareStorageSystem.getSchema();

		String storeName = trigger.renameStoreName(indexAccess.getIndexName());
		// Only READ_ONLY is treated as read-only. READ_WRITE stores may get a recording decorator.
		boolean readOnly = indexAccess.getAccessMode() == EIndexAccessMode.READ_ONLY;

		SchemaEntry schemaEntry = schema.getEntry(storeName);

		boolean virtual = schemaEntry.usesOption(EStorageOption.VIRTUAL);

		IStoreDecorator decorator = getDecoratorToApply(storeName, readOnly, virtual);

		IStorageIndex index;

		if (schemaEntry.isHistorized()) {

			// Historized stores are read and written at the commit's timestamp, so a commit is
			// required.
			CCSMAssert.isFalse(commit == null,
					"Expected valid commit for accessing historized store " + storeName + " but was null");
			Optional<HistoryAccessOption> historyAccess = determineHistoryAccess(storeName, schemaEntry, readOnly,
					schemaAwareStorageSystem);
			// Access is empty only for a branched read-only store whose commit cannot be resolved.
			// The step then gets an empty in-memory index.
			if (historyAccess.isPresent()) {
				index = schemaAwareStorageSystem.openIndex(schemaEntry.createIndexClass(), Optional.of(storeName), historyAccess.get(),
						virtualStoreName -> openVirtualStore(virtualStoreName, readOnly), decorator);
			} else {
				index = createIndexForCommit(null, storeName, schemaEntry.createIndexClass(), schemaAwareStorageSystem,
						decorator);
			}
		} else {
			index = schemaAwareStorageSystem.openIndex(schemaEntry.createIndexClass(), Optional.of(storeName), null,
					virtualStoreName -> openVirtualStore(virtualStoreName, readOnly), decorator);
		}

		// Each opened index contributes the locks it needs before the step runs.
		crossProjectLockSupport.collectNeededLocks(schemaEntry, index);

		return index;
	}

	/**
	 * Open index for read only access ending on the commits parent (cf. {@link EIndexAccessMode#PREVIOUS_REVISION_READ_ONLY})
	 */
	private Object openPreviousIndex(AnalysisStepIndexAccessBase indexAccess, ProjectStorageSystem projectStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		IndexSchema schema = projectStorageSystem.getSchema();

		String storeName = trigger.renameStoreName(indexAccess.getIndexName());
		SchemaEntry schemaEntry = schema.getEntry(storeName);

		if (schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
			throw new TriggerCompilationException("Can not open previous version of store " + storeName
					+ " as this is marked as virtual!");
		}

		// Reading a previous revision needs history, so non-historized stores are rejected.
		CCSMAssert.isTrue(schemaEntry.isHistorized(), "Expected historized store!");

		IBranchingLayer branchingLayer = projectStorageSystem.openBranchingLayer(storeName, schemaEntry.createIndexClass());

		Object result = buildPreviousIndexParameterValueForAnalysisStep(projectStorageSystem, storeName, branchingLayer, schemaEntry.createIndexClass());

		// Locks are collected on the raw store, because the value handed to the step may be a list
		// of indices.
		crossProjectLockSupport.collectNeededLocks(schemaEntry, projectStorageSystem.openStore(storeName));

		return result;
	}

	private Object buildPreviousIndexParameterValueForAnalysisStep(ProjectStorageSystem projectStorageSystem, String storeName,
																   IBranchingLayer branchingLayer, Class<? extends IStorageIndex> indexClass) throws StorageException {
		// Without a commit there are no parents. All-parents access gets an empty list,
		// single-parent access gets null.
		if (commit == null) {
			if (trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
				return Collections.emptyList();
			}
			return null;
		}

		if (!trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
			// Only the first parent is used. An unresolvable parent gives an empty in-memory
			// index.
			return createIndexForCommit(
					commitResolver.resolveCommit(getParentCommit(projectStorageSystem), branchingLayer, projectStorageSystem)
							.orElse(null),
					storeName, indexClass, projectStorageSystem, null);
		}

		List<CommitDescriptor> allParents = getParentCommits(projectStorageSystem);

		// One index per parent, in the order of the parent list.
		return CollectionUtils.mapWithException(allParents, parent -> createIndexForCommit(
				commitResolver.resolveCommit(parent, branchingLayer, projectStorageSystem)
						.orElse(null),
				storeName, indexClass, projectStorageSystem, null));
	}

	/**
	 * Generate the appropriate history access to an indexed store with history, depending on whether the store is
	 * branched.
	 */
	private Optional<HistoryAccessOption> determineHistoryAccess(String storeName, SchemaEntry schemaEntry,
																 boolean readOnly, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws AssertionError, StorageException {
		// Only project storage has branching layers. A branched store in global storage fails the
		// assertion.
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			CCSMAssert.isInstanceOf(schemaAwareStorageSystem, ProjectStorageSystem.class);
			IBranchingLayer branchingLayer = schemaAwareStorageSystem.openBranchingLayer(storeName,
					schemaEntry.createIndexClass());

			return determineBranchedHistoryAccess(readOnly, (ProjectStorageSystem) schemaAwareStorageSystem, branchingLayer);
		}
		return Optional.of(determineNonBranchedHistoryAccess(readOnly));
	}

	private HistoryAccessOption determineNonBranchedHistoryAccess(boolean readOnly) {
		if (readOnly) {
			return HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp());
		}
		// Reads see the latest state, and writes are stamped with the commit's timestamp.
		return HistoryAccessOption.readHeadWriteTimestampUnbranched(commit.getTimestamp());
	}

	private Optional<HistoryAccessOption> determineBranchedHistoryAccess(boolean readOnly, ProjectStorageSystem projectStorageSystem,
																		 IBranchingLayer branchingLayer) throws AssertionError, StorageException {
		if (readOnly) {
			return determineBranchedReadOnlyHistoryAccess(projectStorageSystem, branchingLayer);
		}
		return Optional.of(determineBranchedReadWriteHistoryAccess(projectStorageSystem, branchingLayer));
	}

	/**
	 * Determine history access for a read only step.
	 */
	private Optional<HistoryAccessOption> determineBranchedReadOnlyHistoryAccess(ProjectStorageSystem projectStorageSystem,
																				 IBranchingLayer branchingLayer) throws StorageException {

		Optional<CommitDescriptor> resolvedCommit = commitResolver.resolveCommit(commit, branchingLayer, projectStorageSystem);
		return resolvedCommit
				.map(commitDescriptor -> HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp()));
	}

	/**
	 * Determine history access for a read/write step.
	 */
	private @NonNull HistoryAccessOption determineBranchedReadWriteHistoryAccess(ProjectStorageSystem projectStorageSystem,
																				 IBranchingLayer branchingLayer) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption
				.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp());
		Optional<CommitDescriptor> parentCommit = commitResolver
				.resolveCommit(getParentCommit(projectStorageSystem), branchingLayer, projectStorageSystem);
		// When the parent resolves, it is set explicitly as the parent for reads on this branch.
		parentCommit.ifPresent(commitDescriptor -> historyAccess.setExplicitParentCommit(
				commitDescriptor.getBranchName(), commitDescriptor.getTimestamp()));

		return historyAccess;
	}

	private List<CommitDescriptor> getParentCommits(ProjectStorageSystem projectStorageSystem) throws StorageException {
		CCSMAssert.isFalse(commit == null, "Expected valid commit for accessing historized store "
				+ CollectionUtils.getAny(trigger.getReadOnlyPreviousStores()) + " but was null");

		// A parented descriptor carries its parents. Otherwise the nearest stored commit at or
		// before this one supplies them, and if there is none the list is empty.
		if (commit instanceof ParentedCommitDescriptor parentedCommit) {
			return parentedCommit.getParentCommits();
		}
		return commitResolver.getFirstActualCommitBeforeOrAt(commit, projectStorageSystem)
				.<List<CommitDescriptor>> map(ParentedCommitDescriptor::getParentCommits).orElseGet(Collections::emptyList);
	}

	private CommitDescriptor getParentCommit(ProjectStorageSystem projectStorageSystem) throws StorageException {
		List<CommitDescriptor> parentCommits = getParentCommits(projectStorageSystem);
		if (parentCommits.isEmpty()) {
			return null;
		}
		return parentCommits.get(0);
	}


	/**
	 * Create an index. May use history access if a commit is given.
	 */
	private static IStorageIndex createIndexForCommit(CommitDescriptor commit, String storeName,
													  Class<? extends IStorageIndex> indexClass, SchemaAwareStorageSystem schemaAwareStorageSystem, @Nullable IStoreDecorator decorator)
			throws StorageException {

		if (commit == null) {
			return createIndexForNullCommit(storeName, indexClass, schemaAwareStorageSystem, decorator);
		}

		HistoryAccessOption historyAccess = HistoryAccessOption
				.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		return schemaAwareStorageSystem.openIndex(indexClass, Optional.of(storeName), historyAccess,
				decorator);
	}

	/**
	 * <p>
	 * Replace an index opened for a <code>null</code> commit with an in-memory index. Set the analysis step parameter
	 * to an instance of the <code>indexClass</code> with an in-memory backend.
	 */
	private static IStorageIndex createIndexForNullCommit(String storeName, Class<? extends IStorageIndex> indexClass,
														  SchemaAwareStorageSystem schemaAwareStorageSystem, @Nullable IStoreDecorator decorator)
			throws StorageException {

		try {
			// Decoration is applied to the in-memory store first. Abbreviation support, when the
			// schema asks for it, wraps outermost. The index class needs a public constructor
			// taking an IStore.
			IStore store = new InMemoryStore();

			if (decorator != null) {
				store = decorator.decorate(store);
			}

			SchemaEntry schemaEntry = schemaAwareStorageSystem.getSchema().getEntry(storeName);
			if (schemaEntry.usesOption(EStorageOption.ABBREVIATE_STRINGS)) {
				store = new StoreWithAbbreviationSupport(store, schemaAwareStorageSystem.getAbbreviator());
			}

			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (Exception e) {
			throw new StorageException("Failed to create index for " + storeName + " (index class " + indexClass + ")",
					e);
		}
	}

	/**
	 * Get a delta for the current commit.
	 *
	 * @param storeName
	 * 			IndexName of the delta to retrieve
	 * @return KeyDelta for the current commit
	 * @throws StorageException
	 * 			when retrieval of the delta fails
	 */
	protected abstract KeyDelta getDeltaForIndex(String storeName) throws StorageException;

	/**
	 * Returns a directory for temporary data.
	 */
	protected abstract File getTempDir();

	/**
	 * Returns a virtual store to access.
	 */
	protected abstract IStore openVirtualStore(String storeName, boolean readOnly) throws StorageException;

	/**
	 * Get the {@link IStoreDecorator} which should be applied for the given store and access mode. Returns
	 * <code>null</code> if no decorator is needed.
	 */
	private IStoreDecorator getDecoratorToApply(String storeName, boolean readOnly, boolean virtual) {
		// Read-only access takes precedence, so read-only stores are never recorded, even when
		// their delta was requested.
		if (readOnly) {
			return ReadOnlyStore::new;
		}

		if (requiredDeltas.contains(storeName)) {
			return store -> {
				RecordingStore recordingStore = new RecordingStore(store, virtual);
				// Registered each time the decorator is applied. Opening the same store twice adds
				// two entries under the same name.
				recordingStores.add(storeName, recordingStore);
				return recordingStore;
			};
		}

		// Null means the store is opened without decoration.
		return null;
	}

	/**
	 * Returns the deltas that were passed to the analysis step as input.
	 */
	public UnmodifiableList<KeyDelta> getInputDeltas() {
		return CollectionUtils.asUnmodifiable(inputDeltas);
	}

	/**
	 * Allows resolving the current project.
	 */
	protected abstract InternalProjectId getProjectId();

	/**
	 * Sets the monitoring for the analysis step.
	 */
	public void setProfilingMonitor(IProfilingMonitor profilingMonitor) {
		this.profilingMonitor = profilingMonitor;
	}
}
