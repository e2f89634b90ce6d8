/*
 * Serves a REST endpoint returning the signal names recorded on the dependency from one type to
 * another. When the required indexes exist, it builds a scope from the type dependency index at
 * the requested commit, keyed by source type and then by target type, and collects the signal
 * names of the qualified-name locations found for that pair. Missing indexes give an immutable
 * empty list, while an unknown source or target gives an empty mutable list.
 */
package com.melnevo.service.architecture.dependency;

import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.ListMap;

@Path("api/projects/{project}/simulink/dependencies/signals")
public class SimulinkDependencySignalsService extends DependencyServiceBase {

	private static final String SOURCE_PARAMETER = "source";
	private static final String TARGET_PARAMETER = "target";

	@GET
	@Operation(summary = "Get signals",
			description = "Returns the list of signals for a Simulink dependency.",
			tags = {"Architecture"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getSignals(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(SOURCE_PARAMETER) @Parameter(description = "Dependency source type", required = true)
			String source,
			@QueryParam(TARGET_PARAMETER) @Parameter(description = "Dependency target type", required = true)
			String target) throws StorageException {
		if (hasRequiredProjectIndexes()) {
			HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
			TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
			// The whole scope is built from the index on every request, before source and target
			// are looked up.
			Map<String, ListMap<String, ElementLocation>> scope = IndexBasedArchitectureAnalysis.buildTypeBasedScope(typeDependencyIndex);

			// Two-level lookup: the source type selects the map of its targets and the target
			// selects the locations; either one missing leaves locations null.
			ListMap<String, ElementLocation> sourceScope = scope.get(source);
			List<ElementLocation> locations = sourceScope == null ? null : sourceScope.getCollection(target);
			List<String> signals = new ArrayList<>();
			if (locations == null) {
				return signals;
			}
			// Locations of other kinds carry no signal names and are skipped; names are appended
			// in location order, and a name repeated across locations appears repeatedly.
			locations.forEach(location -> {
				if (location instanceof QualifiedNameLocation dependencyLocation) {
					signals.addAll(dependencyLocation.getSignalNames());
				}
			});
			return signals;
		}
		return Collections.emptyList();
	}

}
