package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.SerializationBasedValueProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base of the indexes that map a path to the list of its dependency targets.
 * The same class holds a dependency index and its inverse (target to depending
 * paths), told apart by their dynamic names.
 */
public abstract class DependencyIndexBase extends SerializationBasedValueProjectIndexWithDynamicNameBase<ArrayList<String>> {

	/** Constructor. */
	protected DependencyIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Removes the given paths as sources from the inverse index, according to
	 * their dependencies currently stored in the index.
	 */
	public static void removeInverseDependencies(DependencyIndexBase index, DependencyIndexBase inverseIndex,
			List<String> paths) throws StorageException {
		if (paths.isEmpty()) {
			return;
		}
		Map<String, Set<String>> sourcesToRemoveByTarget = new LinkedHashMap<>();
		List<ArrayList<String>> dependencies = index.getValues(paths);
		for (int i = 0; i < paths.size(); i++) {
			if (dependencies.get(i) == null) {
				continue;
			}
			for (String target : dependencies.get(i)) {
				sourcesToRemoveByTarget.computeIfAbsent(target, key -> new HashSet<>()).add(paths.get(i));
			}
		}
		updateInverse(inverseIndex, sourcesToRemoveByTarget, false);
	}

	/**
	 * Adds the sources of the given dependencies to the inverse index. If
	 * validTargets is given, only targets among them are recorded.
	 */
	public static void updateInverseDependencyIndex(DependencyIndexBase inverseIndex,
			PairList<String, ArrayList<String>> dependencies, @Nullable Collection<String> validTargets)
			throws StorageException {
		Set<String> valid = validTargets == null ? null : new HashSet<>(validTargets);
		Map<String, Set<String>> sourcesToAddByTarget = new LinkedHashMap<>();
		for (int i = 0; i < dependencies.size(); i++) {
			for (String target : dependencies.getSecond(i)) {
				if (valid == null || valid.contains(target)) {
					sourcesToAddByTarget.computeIfAbsent(target, key -> new HashSet<>()).add(dependencies.getFirst(i));
				}
			}
		}
		updateInverse(inverseIndex, sourcesToAddByTarget, true);
	}

	/** Adds or removes sources of the targets in the inverse index. */
	private static void updateInverse(DependencyIndexBase inverseIndex, Map<String, Set<String>> sourcesByTarget,
			boolean add) throws StorageException {
		if (sourcesByTarget.isEmpty()) {
			return;
		}
		List<String> targets = new ArrayList<>(sourcesByTarget.keySet());
		List<ArrayList<String>> oldSources = inverseIndex.getValues(targets);
		PairList<String, ArrayList<String>> newValues = new PairList<>();
		List<String> emptied = new ArrayList<>();
		for (int i = 0; i < targets.size(); i++) {
			Set<String> sources = new HashSet<>();
			if (oldSources.get(i) != null) {
				sources.addAll(oldSources.get(i));
			}
			if (add) {
				sources.addAll(sourcesByTarget.get(targets.get(i)));
			} else {
				sources.removeAll(sourcesByTarget.get(targets.get(i)));
			}
			if (sources.isEmpty()) {
				emptied.add(targets.get(i));
			} else {
				ArrayList<String> sorted = new ArrayList<>(sources);
				sorted.sort(null);
				newValues.add(targets.get(i), sorted);
			}
		}
		if (!emptied.isEmpty()) {
			inverseIndex.removeValues(emptied);
		}
		if (!newValues.isEmpty()) {
			inverseIndex.setValues(newValues);
		}
	}
}
