package org.solmerio.engine.index.core.trigger;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.step.AnalysisStepContext;
import org.solmerio.engine.index.core.step.IAnalysisStep;
import org.solmerio.engine.index.core.step.MultiThreadedTriggerBase;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/** Base class for privileged triggers. */
public abstract non-sealed class PrivilegedTriggerBase extends MultiThreadedTriggerBase implements ITrigger {

	/** Execution order index used by privileged triggers. */
	private static final int HIGH_PRIORITY_EXECUTION_ORDER = -1;

	/** Even higher priority than {@link #HIGH_PRIORITY_EXECUTION_ORDER}. */
	protected static final int HIGHEST_PRIORITY_EXECUTION_ORDER = HIGH_PRIORITY_EXECUTION_ORDER - 1;

	/** The index layer. */
	protected IndexLayer indexLayer;

	/** The job descriptor. */
	protected JobDescriptor jobDescriptor;

	/** The lock provider. */
	protected ILockProvider lockProvider;

	/** The message broker. */
	protected IMessageBroker messageBroker;

	/** The instance configuration. */
	protected InstanceConfiguration instanceConfiguration;

	/**
	 * Factory method to create a trigger from a trigger name (= main class).
	 */
	public static PrivilegedTriggerBase createTrigger(String triggerName) throws TriggerCompilationException {
		// The class is initialized on load, so its static initializers run here. It must have a
		// public no-argument constructor. A loaded class that is not a PrivilegedTriggerBase fails
		// the cast with a ClassCastException, which this catch does not wrap.
		try {
			Class<?> triggerClass = Class.forName(triggerName, true, Thread.currentThread().getContextClassLoader());
			return (PrivilegedTriggerBase) triggerClass.getConstructor().newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new TriggerCompilationException(e);
		}
	}

	/**
	 * Does some basic initialization before scheduler starts. This method should never be overridden!
	 * 
	 * @param context
	 *            analysis step context to be passed on to triggers.
	 */
	public final void init(JobDescriptor jobDescriptor, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration, AnalysisStepContext context) {
		// The base init runs first so that getContext() is usable by the time postInitHook runs.
		super.init(context);
		this.jobDescriptor = jobDescriptor;
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		// The broker is taken from the index layer, so indexLayer must not be null here.
		this.messageBroker = indexLayer.getMessageBroker();
		this.instanceConfiguration = instanceConfiguration;

		// Called last, after every field is assigned, so overrides can rely on all of them.
		postInitHook();
	}

	/**
	 * Returns the name of the default branch.
	 */
	protected String getDefaultBranchName() throws StorageException {
		// Opens the project's commit descriptor index on every call; nothing is cached.
		return indexLayer.openNonHistorizedProjectIndex(CommitDescriptorIndex.class,
				jobDescriptor.getInternalProjectId()).getDefaultBranchName();
	}

	/**
	 * Returns {@link ETriggerConcurrency#ISOLATED}.
	 */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		return Optional.empty();
	}

	/**
	 * Returns the class of this trigger as step.
	 */
	@Override
	public Class<? extends IAnalysisStep> getAnalysisStepClass() {
		// Returns the runtime subclass, so each concrete privileged trigger is its own step class.
		return getClass();
	}

	/** Returns {@link #HIGH_PRIORITY_EXECUTION_ORDER}. */
	@Override
	public int getExecutionOrderIndex() {
		return HIGH_PRIORITY_EXECUTION_ORDER;
	}

	/**
	 * Returns <code>false</code>.
	 * 
	 * @see ITrigger#isRunToExhaustion()
	 */
	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	/** Returns <code>false</code>. */
	@Override
	public boolean isMergeInputDeltas() {
		return false;
	}

	/** Returns <code>false</code>. */
	@Override
	public boolean isPeriodic() {
		return false;
	}

	/** Returns <code>0</code>. */
	@Override
	public int getRescheduleDelaySeconds() {
		return 0;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setRescheduleDelaySeconds(int seconds) {
	}

	/**
	 * Returns emptySet.
	 */
	@Override
	public Set<String> getReadStores() {
		return Collections.emptySet();
	}

	/** Returns emptySet. */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/**
	 * Returns {@link #getWriteVirtualStores()}.
	 * 
	 * Note: Deviating from the base class analysis trigger, virtual and non-virtual stores are not distinguished.
	 */
	@Override
	public Set<String> getWriteStores() {
		// A subclass only needs to override getWriteVirtualStores; the write stores follow it.
		return getWriteVirtualStores();
	}

	/**
	 * Returns emptySet.
	 * 
	 * Note that deviating from the analysis trigger behaviour, {@link #getWriteStores()} is set to
	 * {@link #getWriteVirtualStores()} for privileged triggers.
	 */
	@Override
	public Set<String> getWriteVirtualStores() {
		return Collections.emptySet();
	}

	/** Returns emptySet. */
	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	/** Returns emptySet. */
	@Override
	public Set<String> getTransitiveWriteBlockingReadStores() {
		return Collections.emptySet();
	}

	/** Returns emptySet. */
	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		return Collections.emptySet();
	}

	/** Returns {@link EPostTriggerSchedulerAction#NONE}. */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** Returns {@link ETriggerCost#NORMAL}. */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/** See {@link #getExpectedCost}. */
	@Override
	public int getExpectedOverallCost() {
		// Derived from getExpectedCost(), so overriding that method also changes this value.
		return getExpectedCost().getCost();
	}

	/**
	 * Can be overwritten for any necessary tasks after init() has finished.
	 */
	protected void postInitHook() {
		// this is intentionally empty
	}

	/** Always returns <code>true</code>. */
	@Override
	public boolean preserveInCaseOfRollback() {
		return true;
	}

	/**
	 * Stores the given additional context info, which will be included in the logging context of all subsequent
	 * messages sent from this trigger.
	 */
	protected void setLoggingContextInformation(String contextInformation) {
		this.getContext().setLoggingContextInformation(contextInformation);
	}

	/** Sets the commit which will be produced as result of this trigger. */
	protected void setOutputCommit(CommitDescriptor commit) {
		this.getContext().consumeOutputCommit(commit);
	}

	/** Returns the temporary directory of the context's temp file factory. */
	protected CanonicalFile getTemporaryDirectory() {
		return this.getContext().getTempFileFactory().getTemporaryDirectory();
	}

	/** Returns <code>false</code>. */
	@Override
	public boolean isPreAnnouncingTrigger() {
		return false;
	}
}
