package org.solmerio.engine.index.core.trigger;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.step.IAnalysisStep;

/**
 * This interface models triggers for the trigger scheduler. Triggers
 * represent events which influence the state of the index or index derived
 * information retrieved by the user (e.g. following the branching layer).
 * <p>
 * 
 * Each trigger has a set of attributes which will determine under which
 * conditions it may be scheduled or not. Generally, external events caused by
 * data changes either during regular update runs or by rollbacks can cause
 * trigger to keep waiting.
 * <p>
 * 
 * Note: the main implementation for analysis step trigger uses the
 * AnalysisStep annotation on triggering analysis steps available in the
 * project to control trigger scheduling.
 */
public sealed interface ITrigger permits AnalysisTrigger, PrivilegedTriggerBase {

	/** Returns the max concurrency mode for this trigger */
	ETriggerConcurrency getConcurrency();

	/** Returns the concurrent scheduling limit for this trigger */
	Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit();

	/** Returns the analysis step class for this trigger */
	Class<? extends IAnalysisStep> getAnalysisStepClass();

	/**
	 * In combination with the scheduled trigger list, this return value
	 * determines the processing order in the trigger scheduler. Trigger with
	 * lower index will be scheduled first.
	 */
	int getExecutionOrderIndex();

	/**
	 * If multiple triggers with the same execution order index can currently be
	 * run, the one with the highest priority should be chosen. Analysis triggers
	 * favour higher priority triggers. But also priority triggers or triggers that
	 * need to be rescheduled can have high priority.
	 */
	default int getPriority() {
		// Triggers that do not override this all share priority 0. Among those, the execution
		// order index alone decides. AnalysisTrigger overrides it based on its transitive store
		// sets and the low-priority flag.
		return 0;
	}

	/**
	 * Returns the expected cost of this trigger, to decide which trigger we
	 * prefer if multiple triggers can be scheduled for the same delta.
	 */
	ETriggerCost getExpectedCost();

	/**
	 * Computes the expected overall cost for this trigger to run a foreseeable
	 * interval of time (technically a trigger chain until the system has
	 * degenerated to only run level {@link ETriggerCost#FREE} triggers). This
	 * value is only populated for triggers which have a lower cost then
	 * expected and must be at least as high as the explicitly set cost for the
	 * trigger.
	 */
	int getExpectedOverallCost();

	/** Returns whether this trigger wants to be run to exhaustion. */
	boolean isRunToExhaustion();

	/**
	 * Indicates if this trigger wants to be run with an merged delta as input
	 * (if it had multiple deltas originally).
	 */
	boolean isMergeInputDeltas();

	/** Indicates if this trigger is periodic. */
	boolean isPeriodic();

	/**
	 * Returns the names of all stores which are read by the trigger (read only
	 * or read/write). Also returns stores names for sub-stores as used by
	 * delta access and map stores.
	 */
	Set<String> getReadStores();

	/**
	 * Returns the names of all stores which are read from the previous commit
	 * and are read only (includes read-write stores for direct updates but
	 * excludes stores that are only read using a delta).
	 */
	Set<String> getReadOnlyPreviousStores();

	/**
	 * Returns the names of all stores which are read and written by the trigger
	 * for the scheduled revision. Triggers which write for branching layer
	 * operations must have their branching layers stores added here as well.
	 * Also returns stores names for sub-stores as used by delta access
	 * and map stores.
	 */
	Set<String> getWriteStores();

	/**
	 * Returns the names of all stores which are read and written by the trigger
	 * for the scheduled revision. In contrast to {@link #getWriteStores()}, the
	 * store list returned by this method only contains stores for which this
	 * trigger is responsible to create a new version.
	 *
	 * Also returns stores names for sub-stores as used by delta access
	 * and map stores.
	 */
	Set<String> getWriteVirtualStores();

	/**
	 * Returns the closure of stores to which this trigger is capable of writing
	 * new content, either due to direct writes or by propagation from dependent
	 * triggers. Analysis steps that write branching layer related stores for
	 * other analysis steps must have their stores added here as well.
	 */
	Set<String> getTransitiveWriteStores();

	/**
	 * Returns the closure of stores that may only be read (partially) when they
	 * have not yet been written by this trigger, either due to direct writes or
	 * by propagation from dependent triggers.
	 * 
	 * Usually, this is only relevant for stores that are used by long running
	 * triggers. Here the prio of a triggers run can only be adapted between
	 * revisions.
	 * 
	 * This is a more restricted set than {@link #getTransitiveWriteStores()} as
	 * it only contains stores for which this trigger is the last who wants to
	 * modify a sub-delta.
	 */
	Set<String> getTransitiveWriteBlockingReadStores();

	/**
	 * Returns the closure of stores that may only be written when all triggers
	 * marked as cross-commit-blocking have finished.
	 * 
	 * In contrast to {@link #getTransitiveWriteBlockingReadStores()}, this set
	 * only includes directly modified stores, and cannot be changed by the
	 * propagation of deltas returned from steps. It also propagates transitively
	 * through branching layer stores.
	 */
	Set<String> getCrossCommitBlockingWriteStores();

	/** The delay until this trigger should be rescheduled after execution. */
	int getRescheduleDelaySeconds();

	/**
	 * Sets the delay until this trigger should be rescheduled after execution.
	 * 
	 * Note: Rescheduling triggers leads to infinite coupling between triggers,
	 * which might unintentionally schedule each other. Usually you should
	 * better rely on the index to use the generated delta to reschedule your
	 * trigger if necessary.
	 */
	void setRescheduleDelaySeconds(int seconds);

	/**
	 * Returns the action to perform after executing the trigger.
	 */
	EPostTriggerSchedulerAction getPostTriggerSchedulerAction();

	/**
	 * Normally, triggers are canceled in case of rollback when no longer valid
	 * for any branch of its stores still pending. However, there are some
	 * maintenance triggers who need to by executed even when its stores have
	 * been rolled-back.
	 *
	 * @return true if this trigger should be preserved in case a rollback
	 *         happens, even when none of the trigger's original write stores are
	 *         valid anymore.
	 * 
	 * @see #getTransitiveWriteStores()
	 */
	default boolean preserveInCaseOfRollback() {
		// The default lets a rollback cancel the trigger once none of its write stores are valid.
		// Only triggers that must run regardless of rolled-back stores override this with true.
		return false;
	}

	/**
	 * Whether translating the trigger's delta to another revision risks a
	 * scheduling conflict.
	 */
	default boolean canCauseSchedulingConflicts() {
		// The default assumes translating the delta to another revision may conflict.
		// Implementations return false only when translation cannot cause a scheduling conflict.
		return true;
	}

	/**
	 * Indicates whether this trigger is cancelable and may be
	 * cancelled in case it is no longer needed.
	 */
	default boolean isCancelable() {
		// By default, a trigger that is no longer needed may be cancelled. AnalysisTrigger
		// overrides this with its configurable cancelable parameter.
		return true;
	}

	/**
	 * Indicates whether this trigger is a pre-announcing trigger.
	 */
	boolean isPreAnnouncingTrigger();
}
