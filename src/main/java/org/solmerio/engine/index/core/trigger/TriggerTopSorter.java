package org.solmerio.engine.index.core.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class that calculates the execution order for a set of triggers using
 * a topological sort.
 */
/* package */ class TriggerTopSorter {

	/** A list of all registered triggers that we need to order. */
	private final List<AnalysisTrigger> compiledTriggers = new ArrayList<>();

	/** The schema of the project. */
	private final IndexSchema projectSchema;

	/**
	 * A map from each trigger name to the names of the triggers it directly depends on.
	 */
	private final SetMap<String, String> dependeesByTrigger = new SetMap<>();

	/** Constructor. */
	public TriggerTopSorter(List<AnalysisTrigger> compiledTriggers, IndexSchema projectSchema) {
		// The triggers are copied into a list owned by this sorter, so later changes to the
		// caller's list do not affect the computed order.
		this.compiledTriggers.addAll(compiledTriggers);
		this.projectSchema = projectSchema;
	}

	/**
	 * Calculates the execution order and fills the expected overall costs and
	 * transitive stores of the triggers.
	 */
	public void calculateExecutionOrder() throws TriggerCompilationException {
		// Must run before the sort, which reads these dependency sets and empties them as triggers
		// are placed.
		fillDependeesByTrigger();

		List<AnalysisTrigger> sortedTriggers = performTopSort();
		calculateExpectedOverallCostsAndFillTransitiveStores(sortedTriggers);
	}

	/**
	 * Fills {@link #dependeesByTrigger} with the direct dependencies of the triggers.
	 */
	private void fillDependeesByTrigger() {
		// All writers are collected in a first pass so that each reader is linked to every writer,
		// whatever the order of the trigger list.
		SetMap<String, String> writingTriggersByStore = new SetMap<>();

		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			for (String writeStore : compiledTrigger.getWriteStores()) {
				writingTriggersByStore.add(writeStore, compiledTrigger.getName());
			}
		}

		for (AnalysisTrigger compiledTrigger : compiledTriggers) {
			// A trigger that reads a store it also writes lists itself as a dependee, is never
			// ready, and is reported as a cycle.
			for (String inputStore : compiledTrigger.getAllInputStoresForCurrentRevision()) {
				Set<String> writers = writingTriggersByStore.getCollection(inputStore);
				// Stores no trigger writes add no dependency.
				if (writers != null) {
					dependeesByTrigger.addAll(compiledTrigger.getName(), writers);
				}
			}
		}
	}

	/**
	 * Performs a topological sort.
	 *
	 * @return An ordered list of triggers.
	 */
	private List<AnalysisTrigger> performTopSort() throws TriggerCompilationException {
		// Identity-based, so distinct trigger objects are tracked separately even if they compare
		// equal; dependencies are still keyed by name.
		Set<AnalysisTrigger> triggersLeft = new IdentityHashSet<>(compiledTriggers);
		List<AnalysisTrigger> orderedTriggers = new ArrayList<>();

		while (!triggersLeft.isEmpty()) {
			List<AnalysisTrigger> executableTriggers = findReadyTriggers(triggersLeft);

			// No ready trigger while some remain means every remaining trigger waits on another
			// remaining one; reportCycle always throws.
			if (executableTriggers.isEmpty()) {
				reportCycle(triggersLeft);
			}

			CollectionUtils.removeAll(triggersLeft, executableTriggers);

			for (AnalysisTrigger trigger : executableTriggers) {
				orderedTriggers.add(trigger);

				// Removing the placed trigger's name from every dependee set can make further
				// triggers ready in the next round.
				for (String key : dependeesByTrigger.getKeys()) {
					dependeesByTrigger.getCollection(key).remove(trigger.getName());
				}
			}
		}
		return orderedTriggers;
	}

	/**
	 * Searches all triggers that do not have dependencies on any of the triggers still to be ordered.
	 */
	private List<AnalysisTrigger> findReadyTriggers(Set<AnalysisTrigger> triggersLeft) {
		List<AnalysisTrigger> readyTriggers = new ArrayList<>();

		for (AnalysisTrigger trigger : triggersLeft) {
			Set<String> dependees = dependeesByTrigger.getCollection(trigger.getName());

			if (CollectionUtils.isNullOrEmpty(dependees)) {
				readyTriggers.add(trigger);
			}
		}
		return readyTriggers;
	}

	/**
	 * Reports a cycle among the remaining triggers, none of which is ready to
	 * be executed, by throwing an exception.
	 */
	private void reportCycle(Set<AnalysisTrigger> triggersLeft) throws TriggerCompilationException {
		List<String> triggerNames = new ArrayList<>();

		// Every remaining trigger has a non-empty dependee set of remaining names, so following
		// any dependee must eventually revisit a name.
		String currentName = CollectionUtils.getAny(triggersLeft).getName();
		while (!triggerNames.contains(currentName)) {
			triggerNames.add(currentName);

			currentName = CollectionUtils.getAny(dependeesByTrigger.getCollection(currentName));
		}

		// Drops the path leading into the cycle, e.g. the walk A, B, C returning to B leaves B, C.
		while (!triggerNames.get(0).equals(currentName)) {
			triggerNames.remove(0);
		}

		List<AnalysisTrigger> triggersInCycle = new ArrayList<>();
		for (String name : triggerNames) {
			// Every trigger with that name is added, so duplicate names all appear in the message.
			compiledTriggers.stream().filter(trigger -> trigger.getName().equals(name)).forEach(triggersInCycle::add);
		}

		// Stores both read and written within the cycle are reported as the likely cause.
		Set<String> inputs = new HashSet<>();
		Set<String> outputs = new HashSet<>();
		for (AnalysisTrigger blockTrigger : triggersInCycle) {
			inputs.addAll(blockTrigger.getAllInputStoresForCurrentRevision());
			outputs.addAll(blockTrigger.getWriteStores());
		}

		throw new TriggerCompilationException(
				"Found a cycle in the trigger graph involving the following triggers: "
						+ StringUtils.concat(triggersInCycle, ", ") + " Probably the following in/outputs are the problem: "
						+ CollectionUtils.intersectionSet(inputs, outputs));
	}

	/**
	 * Calculates the expected overall costs of all triggers by adding the
	 * expected overall costs of the triggers activated by their written stores.
	 * Also fills the transitive write stores and write-blocking read stores of
	 * each trigger.
	 */
	private void calculateExpectedOverallCostsAndFillTransitiveStores(List<AnalysisTrigger> sortedTriggers) {
		ListMap<String, AnalysisTrigger> triggersForDelta = new ListMap<>();
		// The order is important. We iterate in reverse topological order, so
		// all triggers activated by the stores a trigger writes have already
		// been processed when the trigger itself is processed.
		for (AnalysisTrigger trigger : CollectionUtils.reverse(sortedTriggers)) {
			int cost = trigger.getExpectedCost().getCost();
			for (String writeStore : trigger.getWriteStores()) {
				// Stores whose delta no trigger expects activate nothing.
				if (!triggersForDelta.containsCollection(writeStore)) {
					continue;
				}
				for (AnalysisTrigger activatedTrigger : triggersForDelta.getCollection(writeStore)) {
					// Example: own cost 2 and one written store activating triggers with overall
					// costs 3 and 5 gives 10. A trigger activated through two written stores is
					// counted once per store.
					cost += activatedTrigger.getExpectedOverallCost();
					trigger.addTransitiveWriteStores(activatedTrigger.getTransitiveWriteStores());
					trigger.addTransitiveWriteBlockingReadStores(activatedTrigger.getTransitiveWriteBlockingReadStores());
				}
			}

			trigger.setExpectedOverallCost(cost);

			// Runs after the activated triggers' stores have been merged, adding the trigger's own
			// stores on top.
			fillWriteBlockingStores(trigger);

			// Registered only after processing, so only triggers earlier in topological order,
			// processed later here, see this trigger as activated.
			for (String deltaName : trigger.getExpectedDeltaStoreNames()) {
				triggersForDelta.add(deltaName, trigger);
			}
		}
	}

	/**
	 * Adds the trigger's own write stores and its write-blocking read stores,
	 * and registers the write stores that block writes across commits.
	 */
	private void fillWriteBlockingStores(AnalysisTrigger trigger) {
		trigger.addTransitiveWriteStores(trigger.getWriteStores());
		// Branching-layer reads always block writes; read-only stores block only when not
		// commit-isolated.
		trigger.addTransitiveWriteBlockingReadStores(trigger.getReadBranchingLayerStores());
		for (String store : trigger.getReadOnlyStores()) {
			if (!isCommitIsolated(store)) {
				trigger.addTransitiveWriteBlockingReadStores(Collections.singleton(store));
			}
		}
		for (String store : trigger.getWriteStores()) {
			// Only write stores that are not commit-isolated block across commits.
			if (!isCommitIsolated(store)) {
				trigger.addCrossCommitWriteBlockingStore(store);
			}
		}
	}

	/**
	 * Checks if a store or group of stores is marked as branched or
	 * commit-isolated in the project schema.
	 *
	 * @param store The store to check, can be a regular store or a group of stores.
	 * @return Whether the store is branched or commit-isolated.
	 */
	private boolean isCommitIsolated(String store) throws AssertionError {
		// Branched stores count as commit-isolated here too.
		SchemaEntry entry = projectSchema.getEntry(store);
		// Fails with an assertion error if the store or group is missing from the schema.
		CCSMAssert.isNotNull(entry,
				"Entry should not be null here, as this was checked in earlier stages of the compiler!");
		return entry.usesOption(EStorageOption.BRANCHED) || entry.usesOption(EStorageOption.COMMIT_ISOLATED);
	}
}
