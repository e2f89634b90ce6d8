package org.solmerio.engine.index.core.trigger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.step.AnalysisStepInitializer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Trigger that comes from the analysis pipeline. These triggers are defined in
 * the pipleline project, are scheduled by the index using data access
 * annotations and executed on the {@link AnalysisStep} level.
 */
public final class AnalysisTrigger implements ITrigger {

	/** The default for {@link #maxOutputDeltaSize} */
	public static final int DEFAULT_DELTA_SIZE = 500;

	/** Name of the trigger */
	private final String name;

	/** Description of the trigger */
	private final String description;

	/** Engine class of the trigger */
	private final Class<? extends AnalysisStepBase> analysisStepClass;

	/**
	 * Set of index names for which no data should be passed to this trigger.
	 */
	private final Set<String> hiddenIndexes = new HashSet<>();

	/**
	 * Set of all stores which are read only. Includes substore names including
	 * the ':' character, if present, and has possible renames applied.
	 */
	private final Set<String> readOnlyStores = new HashSet<>();

	/**
	 * Set of all stores which can be read from the previous commit. Includes
	 * substore names including the ':' character, if present, and has possible
	 * renames applied.
	 *
	 * This differs from {@link #readOnlyPreviousStoresAllParents} that only the
	 * first parent is read.
	 */
	private final Set<String> readOnlyPreviousStores = new HashSet<>();

	/**
	 * Set of all stores which can be read from all parent commit. Includes
	 * substore names including the ':' character, if present, and has possible
	 * renames applied.
	 */
	private final Set<String> readOnlyPreviousStoresAllParents = new HashSet<>();

	/**
	 * Set of all stores which are read only but prior to a branching layer
	 * operation. Includes substore names including the ':' character, if
	 * present, and has possible renames applied.
	 */
	private final Set<String> readBranchingLayerStores = new HashSet<>();

	/**
	 * Set of stores which are both read and written. Includes substore names
	 * including the ':' character, if present, and has possible renames applied.
	 */
	private final Set<String> readWriteStores = new HashSet<>();

	/**
	 * Subset of {@link #readWriteStores} containing the stores for which this
	 * trigger is responsible for writing those values. Includes substore names
	 * including the ':' character, if present, and has possible renames
	 * applied.
	 */
	private final Set<String> readWriteVirtualStores = new HashSet<>();

	/**
	 * Set of all stores which are transitively modified by this trigger. This
	 * includes stores which are directly modified by the trigger as well as all
	 * stores which are transitively written by triggers which depend on this
	 * one.
	 */
	private final Set<String> transitiveWriteStores = new HashSet<>();

	/**
	 * Set of all stores which are blocked from reading by this trigger (if an
	 * older version of them exists) in case the trigger is "running long
	 * enough". This includes stores which are directly modified by the trigger
	 * as well as all stores which are transitively written by triggers which
	 * depend on this one.
	 */
	private final Set<String> transitiveWriteBlockingReadStores = new HashSet<>();

	/**
	 * Set of all stores which are blocked from being written by this trigger (if an
	 * newer version of them exists) if one of the triggers marked as cross-commit-blocking
	 * has not finished yet.
	 * 
	 * This set includes only directly modified stores, and is not affected by branching
	 * layer operations or delta actions.
	 */
	private final Set<String> crossCommitBlockingWriteStores = new HashSet<>();

	/** The set of stores (incl renamings) which are used as deltas. */
	private final Set<String> expectedDeltas = new HashSet<>();

	/**
	 * Maps the original store names to the renamed ones (and vice versa like a
	 * bidirectional map would) to support forward and reverse lookups (original
	 * name to renamed and vice versa).
	 */
	private final BidirectionalMap<String, String> originalToRenamedStore = new BidirectionalMap<>();

	/**
	 * The expected overall cost for this trigger to run a foreseeable interval
	 * of time (technically a trigger chain until the system has degenerated to
	 * only run level {@link ETriggerCost#FREE} triggers). This value is only
	 * populated for triggers which have a lower cost then expected and must be
	 * at least as high as the explicitly set cost for the trigger.
	 */
	private int expectedOverallCost = -1;

	/** The expected cost for this trigger to run */
	private ETriggerCost cost = ETriggerCost.NORMAL;

	/**
	 * The maximum size of the delta the trigger may generate. See
	 * {@link #getMaxOutputDeltaSize()} for details.
	 */
	private int maxOutputDeltaSize = DEFAULT_DELTA_SIZE;

	/**
	 * The period (in seconds) by which the trigger is scheduled if it is
	 * periodic. See {@link ITrigger#isPeriodic()} for details.
	 */
	private int periodSeconds = 0;

	/**
	 * Number of warm-up iterations. See {@link #isExternalDataTrigger()}
	 * for details.
	 */
	private int warmUpIterations = 0;

	/** The concurrency mode for this trigger */
	private ETriggerConcurrency concurrency = ETriggerConcurrency.ISOLATED;

	/**
	 * The maximum number of concurrent executions of the trigger. See
	 * {@link ConcurrentSchedulingLimit} for details.
	 */
	private ConcurrentSchedulingLimit concurrentSchedulingLimit;

	/**
	 * Value indicating if in this run all triggers of this type should be
	 * executed. See {@link ITrigger#isRunToExhaustion()} for details.
	 */
	private boolean runToExhaustion = false;

	/**
	 * Value indicating if all deltas pending should be merged into a single
	 * delta. See {@link ITrigger#isMergeInputDeltas()} for details.
	 */
	private boolean mergeInputDeltas = false;

	/**
	 * Value indicating whether this step is relevant for calculating rollbacks.
	 * See {@link EAnalysisStepParameter#IGNORE_FOR_ROLLBACK} for details.
	 */
	private boolean rollbackRelevant = true;

	/** the delay until this trigger should be rescheduled after execution */
	private int rescheduleDelaySeconds = 0;

	/** Value indicating if this trigger is low prio. */
	private boolean lowPrio = false;

	/**
	 * Value indicating if this trigger should be canceled in case it is no
	 * longer needed.
	 */
	private boolean cancelable = true;

	/**
	 * The initializer that was used to obtain the analysis step for this
	 * trigger.
	 */
	private final AnalysisStepInitializer analysisStepInitializer;

	/**
	 * Constructor.
	 *
	 * @param triggerName
	 *            The name/type of the trigger. See {@link #name}.
	 * @param description
	 *            The description of the trigger. See {@link #description}.
	 * @param analysisStepInitializer
	 *            Describes how the analysis step for this trigger was obtained.
	 * @param indexRenameMap
	 *            A map describing renames of indexes. Maps the index name to
	 *            rename to the new index name. May be an empty map but not
	 *            <code>null</code>.
	 * @param hiddenIndexes
	 *            Set of names of indexes not to be displayed to this trigger
	 *            via "@Input". The set may be empty but not <code>null</code>.
	 */
	public AnalysisTrigger(String triggerName, String description,
			AnalysisStepInitializer analysisStepInitializer,
			Class<? extends AnalysisStepBase> analysisStepClass,
			Map<String, String> triggerParameters, Map<String, String> indexRenameMap,
			Set<String> hiddenIndexes) throws TriggerCompilationException {

		// Hidden index names are copied into this trigger's own set. Later changes to the caller's
		// set do not affect which stores are filtered.
		this.name = triggerName;
		this.description = description;
		this.analysisStepInitializer = analysisStepInitializer;
		this.analysisStepClass = analysisStepClass;
		this.hiddenIndexes.addAll(hiddenIndexes);

		// Without scheduling hints, the hint-controlled fields keep their defaults: no delta
		// merging, rollback relevant, no concurrency limit. The hints and the trigger parameters
		// set different fields, so their order does not decide any value.
		Optional<AnalysisStep> analyisStepParameters = analysisStepInitializer
				.getSchedulingHints();
		if (analyisStepParameters.isPresent()) {
			processAnalyisStepParameters(analyisStepParameters.get());
		}

		for (Map.Entry<String, String> entry : triggerParameters.entrySet()) {
			processParameter(entry.getKey(), entry.getValue());
		}

		// The rename map must be filled before any addStorageAccess call, since that method
		// resolves renamed names through it. Running it last in the constructor guarantees this.
		fillRenameMapping(triggerName, indexRenameMap);

	}

	/** Processes the scheduling params of an analysis step */
	private void processAnalyisStepParameters(AnalysisStep analyisStepParameters)
			throws TriggerCompilationException {
		// Any hint without a case here fails trigger compilation. A new EAnalysisStepParameter
		// constant therefore needs a case before any step can use it.
		for (EAnalysisStepParameter hint : analyisStepParameters.hints()) {
			switch (hint) {
			case MERGE_INPUT_DELTAS:
				this.mergeInputDeltas = true;
				break;
			case IGNORE_FOR_ROLLBACK:
				this.rollbackRelevant = false;
				break;
			case LIMIT_CONCURRENT_EXECUTIONS:
				applyConcurrentSchedulingLimit(analyisStepParameters);
				break;
			default:
				throw new TriggerCompilationException("Unknown scheduling hint: " + hint);
			}
		}
	}

	/** Applies the concurrency limit from the analysis step to this trigger */
	private void applyConcurrentSchedulingLimit(AnalysisStep analyisStepParameters)
			throws TriggerCompilationException {
		// ConcurrentSchedulingLimit.of rejects a resulting limit of 0 with a SolmeRioException. It
		// is rewrapped so that every configuration problem surfaces as a
		// TriggerCompilationException.
		try {
			this.concurrentSchedulingLimit = ConcurrentSchedulingLimit
					.of(analyisStepParameters);
		} catch (SolmeRioException e) {
			throw new TriggerCompilationException(e);
		}
	}

	/** Processes a scheduling parameter. */
	private void processParameter(String key, String value)
			throws TriggerCompilationException {
		// Unknown keys throw before the switch. The default branch is only reached by a constant
		// that has no case of its own.
		ESchedulingParameter parameter = getSchedulingParameterFromKey(key);
		switch (parameter) {
		case MAX_DELTA_SIZE:
			// Zero and negative values are rejected. A trigger therefore becomes non-periodic only
			// by omitting periodSeconds, never by setting it to 0.
			this.maxOutputDeltaSize = parsePositiveIntParameter(key, value);
			break;
		case PERIOD_SECONDS:
			this.periodSeconds = parsePositiveIntParameter(key, value);
			break;
		case WARM_UP_ITERATIONS:
			this.warmUpIterations = parsePositiveIntParameter(key, value);
			break;
		case CONCURRENCY:
			this.concurrency = getTriggerConcurrency(value);
			break;
		case COST:
			this.cost = getTriggerCost(value);
			break;
		case RUN_TO_EXHAUSTION:
			// Boolean.parseBoolean yields true only for "true", ignoring case. Values such as
			// "yes" or "1", and null, silently become false.
			this.runToExhaustion = Boolean.parseBoolean(value);
			break;
		case LOW_PRIO:
			this.lowPrio = Boolean.parseBoolean(value);
			break;
		case CANCELABLE:
			this.cancelable = Boolean.parseBoolean(value);
			break;
		default:
			break; // do nothing
		}
	}

	/**
	 * The pattern for concurrency setting is of format <CONCURRENCY_VALUE>
	 */
	private ETriggerConcurrency getTriggerConcurrency(String value)
			throws TriggerCompilationException {
		// Matching ignores case, so "parallel" and "PARALLEL" both select
		// ETriggerConcurrency.PARALLEL. A null result means no constant matched.
		ETriggerConcurrency concurrencyValue = EnumUtils.valueOfIgnoreCase(ETriggerConcurrency.class,
				value);
		if (concurrencyValue == null) {
			throw new TriggerCompilationException(
					"Unknown concurrency mode for trigger " + name + ": " + value);
		}

		return concurrencyValue;
	}

	/**
	 * Parses the cost value.
	 */
	private ETriggerCost getTriggerCost(String value) throws TriggerCompilationException {
		ETriggerCost costValue = EnumUtils.valueOfIgnoreCase(ETriggerCost.class, value);
		if (costValue == null) {
			throw new TriggerCompilationException(
					"Unknown cost value for trigger " + name + ": " + value);
		}

		return costValue;
	}

	/**
	 * Returns an instance of {@link ESchedulingParameter} by its key.
	 */
	private ESchedulingParameter getSchedulingParameterFromKey(String key)
			throws TriggerCompilationException {
		ESchedulingParameter parameter = ESchedulingParameter.getParameter(key);
		if (parameter == null) {
			throw new TriggerCompilationException(
					"Unknown parameter for trigger " + name + ": " + key);
		}
		return parameter;
	}

	/**
	 * Parses a value to an integer and checks that it is positive.
	 *
	 * @throws TriggerCompilationException
	 *             If the given value is negative, 0, or can not be parsed.
	 */
	private int parsePositiveIntParameter(String key, String value)
			throws TriggerCompilationException {
		try {
			// Non-numeric text, null and values outside the int range (e.g. "3000000000") all
			// throw NumberFormatException. They are reported as "must be a valid number".
			int intValue = Integer.parseInt(value);
			if (intValue <= 0) {
				throw new TriggerCompilationException("Trigger parameter " + key + " in "
						+ name + " must be positive!");
			}
			return intValue;
		} catch (NumberFormatException e) {
			throw new TriggerCompilationException("Trigger parameter " + key + " in " + name
					+ " must be a valid number!");
		}
	}

	/**
	 * Reads the index rename mapping and stores it in a {@link BidirectionalMap}
	 * for easy lookups.
	 *
	 * @throws TriggerCompilationException
	 *             if there are any duplicate entries, i.e. indexes which are
	 *             mapped twice
	 */
	private void fillRenameMapping(String triggerName, Map<String, String> indexRenameMap)
			throws TriggerCompilationException {
		for (Map.Entry<String, String> entry : indexRenameMap.entrySet()) {
			if (originalToRenamedStore.containsFirst(entry.getKey())) {
				throw new TriggerCompilationException(
						"Trigger " + triggerName + " contains duplicate rename for store "
								+ entry.getKey());
			}

			// Two originals may not share one target, e.g. {a→x, b→x} is rejected. Otherwise the
			// reverse lookup from the renamed name would be ambiguous.
			if (originalToRenamedStore.containsSecond(entry.getValue())) {
				throw new TriggerCompilationException("Trigger " + triggerName
						+ " contains duplicate rename target (store " + entry.getValue() + ")");
			}

			originalToRenamedStore.put(entry.getKey(), entry.getValue());
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public Class<? extends AnalysisStepBase> getAnalysisStepClass() {
		return analysisStepClass;
	}

	@Override
	public int getExecutionOrderIndex() {
		return 0;
	}

	@Override
	public int getPriority() {
		// Low-priority triggers return -1. Every other trigger scores at least 0, so a
		// low-priority trigger always sorts below them.
		if (lowPrio) {
			return -1;
		} else {
			// The score grows with the transitive store sets, e.g. 3 transitive write stores plus
			// 1 blocking-read store gives 4. These sets are filled after construction, so the
			// value can change over time.
			return getTransitiveWriteStores().size() + getTransitiveWriteBlockingReadStores().size();
		}
	}

	@Override
	public boolean isPeriodic() {
		// periodSeconds is either the default 0 or a parsed positive value. A trigger is therefore
		// periodic exactly when the periodSeconds parameter was given.
		return periodSeconds > 0;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	@Override
	public Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		return Optional.ofNullable(concurrentSchedulingLimit);
	}

	@Override
	public boolean isRunToExhaustion() {
		return runToExhaustion;
	}

	@Override
	public boolean isMergeInputDeltas() {
		return mergeInputDeltas;
	}

	public int getMaxOutputDeltaSize() {
		return maxOutputDeltaSize;
	}

	public int getPeriodSeconds(int executionsSoFar) {
		// During warm-up the period is 1 second. For example, warmup=3 and periodSeconds=60 give 1
		// for executions 0, 1 and 2, and 60 from execution 3 on.
		if (executionsSoFar < warmUpIterations) {
			return 1;
		}
		return periodSeconds;
	}

	public boolean isExternalDataTrigger() {
		// Warm-up only counts for periodic triggers. warmUpIterations without periodSeconds does
		// not make an external data trigger.
		return isPeriodic() && warmUpIterations > 0;
	}

	public UnmodifiableSet<String> getExpectedDeltaStoreNames() {
		return CollectionUtils.asUnmodifiable(expectedDeltas);
	}

	public UnmodifiableSet<String> getReadOnlyStores() {
		return CollectionUtils.asUnmodifiable(readOnlyStores);
	}

	@Override
	public UnmodifiableSet<String> getReadOnlyPreviousStores() {
		return CollectionUtils.asUnmodifiable(readOnlyPreviousStores);
	}

	public boolean isReadOnlyPreviousAllParentsStore(String storeName) {
		return readOnlyPreviousStoresAllParents.contains(storeName);
	}

	@Override
	public Set<String> getReadStores() {
		return CollectionUtils.unionSet(readOnlyStores, readBranchingLayerStores, expectedDeltas);
	}

	@Override
	public UnmodifiableSet<String> getWriteStores() {
		return CollectionUtils.asUnmodifiable(readWriteStores);
	}

	@Override
	public UnmodifiableSet<String> getWriteVirtualStores() {
		return CollectionUtils.asUnmodifiable(readWriteVirtualStores);
	}

	@Override
	public UnmodifiableSet<String> getTransitiveWriteStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteStores);
	}

	/**
	 * Method to add all given stores to the transitively written stores.
	 */
	/* package */void addTransitiveWriteStores(Collection<String> stores) {
		this.transitiveWriteStores.addAll(stores);
	}

	@Override
	public UnmodifiableSet<String> getTransitiveWriteBlockingReadStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteBlockingReadStores);
	}

	/**
	 * Method to add all given stores to the transitively write blocking read
	 * stores.
	 */
	/* package */void addTransitiveWriteBlockingReadStores(Collection<String> stores) {
		this.transitiveWriteBlockingReadStores.addAll(stores);
	}

	@Override
	public UnmodifiableSet<String> getCrossCommitBlockingWriteStores() {
		return CollectionUtils.asUnmodifiable(crossCommitBlockingWriteStores);
	}

	/**
	 * Method to add the given store to the cross commit blocking write stores.
	 */
	/* package */void addCrossCommitWriteBlockingStore(String store) {
		this.crossCommitBlockingWriteStores.add(store);
	}

	/**
	 * Returns the stores for which this trigger is responsible for the
	 * branching layer.
	 */
	public UnmodifiableSet<String> getReadBranchingLayerStores() {
		return CollectionUtils.asUnmodifiable(readBranchingLayerStores);
	}

	/**
	 * Returns the set of all stores which the trigger may read or walk on for
	 * the current revision and partition.
	 */
	public Set<String> getAllInputStoresForCurrentRevision() {
		return CollectionUtils.unionSet(readOnlyStores, readBranchingLayerStores, expectedDeltas);
	}

	/**
	 * Adds the given store name to the store names of this trigger except if
	 * {@link #hiddenIndexes} is filled and contains the given store name.
	 *
	 * @param virtual
	 *            determines whether a read/write store is also recorded as a
	 *            virtual write store.
	 */
	/* package */void addStorageAccess(EStorageAccessAttribute accessAttribute,
			String originalStoreName, boolean virtual) {
		// The hidden check uses the original name, before renaming. hiddenIndexes must therefore
		// hold original, not renamed, store names.
		if (hiddenIndexes.contains(originalStoreName)) {
			return;
		}

		String storeName = originalToRenamedStore.getSecond(originalStoreName);
		if (storeName == null) {
			// if no renaming exists use original name
			storeName = originalStoreName;
		}

		switch (accessAttribute) {
		case READ_ONLY_INDEX_ATTRIBUTE_NAME:
			readOnlyStores.add(storeName);
			break;
		// The fall-through is deliberate. Stores read from all parents are also recorded as
		// previous stores, so getReadOnlyPreviousStores includes them. This case must stay
		// directly above READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME.
		case READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME:
			readOnlyPreviousStoresAllParents.add(storeName);
			//$FALL-THROUGH$
		case READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME:
			readOnlyPreviousStores.add(storeName);
			break;
		case READ_WRITE_INDEX_ATTRIBUTE_NAME:
			readWriteStores.add(storeName);
			// The virtual flag only has an effect for read/write access. This keeps
			// readWriteVirtualStores a subset of readWriteStores.
			if (virtual) {
				readWriteVirtualStores.add(storeName);
			}
			break;
		case BRANCHING_LAYER_ATTRIBUTE_NAME:
			readBranchingLayerStores.add(storeName);
			break;
		case DELTA_ATTRIBUTE_NAME:
			expectedDeltas.add(storeName);
			break;
		// Global store accesses are dropped. They never appear in any store set of this trigger.
		case READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME:
		case READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME:
			// No support for global stores, but do not fail with assertion
			// here.
			break;
		default:
			CCSMAssert.fail("Unsupported access attribute: " + accessAttribute);
			break;
		}
	}

	/**
	 * This uses the same fallback as addStorageAccess: names without a rename entry are returned
	 * unchanged.
	 */
	public String renameStoreName(String originalStoreName) {
		String renamedStoreName = originalToRenamedStore.getSecond(originalStoreName);
		if (renamedStoreName == null) {
			return originalStoreName;
		}
		return renamedStoreName;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	@Override
	public int getRescheduleDelaySeconds() {
		return rescheduleDelaySeconds;
	}

	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		this.rescheduleDelaySeconds = seconds;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return cost;
	}

	/* package */void setExpectedOverallCost(int expectedOverallCost) {
		this.expectedOverallCost = expectedOverallCost;
	}

	@Override
	public int getExpectedOverallCost() {
		// The default -1 stands for "not computed", so the explicit cost wins until
		// setExpectedOverallCost is called. For example, an overall cost of 2 and a cost level
		// worth 5 yield 5.
		return Math.max(expectedOverallCost, getExpectedCost().getCost());
	}

	@Override
	public boolean isCancelable() {
		return cancelable;
	}

	public AnalysisStepInitializer getAnalysisStepInitializer() {
		return analysisStepInitializer;
	}

	@Override
	public boolean isPreAnnouncingTrigger() {
		return analysisStepInitializer.isPreAnnouncingAnalysisStep();
	}

}
