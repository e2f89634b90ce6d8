/*
 * Flattens the type dependency index into the scope map. Each type maps to a ListMap from each
 * type it depends on to the code locations of that dependency. The index returns pairs whose first
 * part is not used; their lists of TypeDependencies are merged, so a type that appears in several
 * pairs gets one combined ListMap.
 */
package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Builds the scope an architecture is assessed on from the dependency indexes. */
public class IndexBasedArchitectureAnalysis {

	/**
	 * Returns the type-based scope: for each type, the types it depends on with the locations of the dependency in
	 * the code.
	 */
	public static Map<String, ListMap<String, ElementLocation>> buildTypeBasedScope(
			TypeDependencyIndex typeDependencyIndex) throws StorageException {
		Map<String, ListMap<String, ElementLocation>> scope = new HashMap<>();
		PairList<String, ArrayList<TypeDependencies>> allDependencies = typeDependencyIndex.getAllTypeDependencies();
		for (int i = 0; i < allDependencies.size(); i++) {
			for (TypeDependencies typeDependencies : allDependencies.getSecond(i)) {
				// The entry is created before the dependencies are looked at, so a type without
				// dependencies still gets an empty ListMap.
				ListMap<String, ElementLocation> dependencies = scope.computeIfAbsent(typeDependencies.getType(),
						type -> new ListMap<>());
				Map<String, List<ElementLocation>> locations = typeDependencies.getDependencyLocations();
				for (String dependency : typeDependencies.getDependencies()) {
					List<ElementLocation> dependencyLocations = locations.get(dependency);
					// A dependency with no recorded locations is added with an empty list instead
					// of being skipped, and a null from the location map is never passed on.
					if (dependencyLocations == null || dependencyLocations.isEmpty()) {
						dependencies.addAll(dependency, new ArrayList<>());
					} else {
						dependencies.addAll(dependency, dependencyLocations);
					}
				}
			}
		}
		return scope;
	}
}
