/*
 * Serves a REST endpoint that lists, for one file, either the files it depends on or (with the
 * inverse flag) the files depending on it, together with the lines where each dependency occurs.
 * The public method opens the type-dependency and path-dependency indexes at the requested commit
 * and hands them to a private dispatcher, which also needs a types index and otherwise yields an
 * empty list. Path-level dependencies decide which files are related, the types index maps those
 * files to type names, and per-type location maps inside the type dependencies supply the text
 * regions. Raw one-line entries from either direction are then merged by createConciseLocations
 * into one entry per pair of dependency path and location path, each with a sorted list of lines.
 */
package com.melnevo.service.architecture.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The uniformPath template uses the regex .* so the path variable may contain slashes and spans
 * the rest of the URL.
 */
@Path("api/projects/{project}/dependencies/{uniformPath: .*}")
public class ElementDependencyService extends DependencyServiceBase {

	public static final String INVERSE_PARAMETER_NAME = "inverse";

	private static final String INVERSE_PARAMETER_DESCRIPTION = "If this is set to true, the inverse dependencies "
			+ "on the file identified by the uniform path are returned. This does not work in combination with the "
			+ "types option and will result in an exception.";


	@GET
	@Operation(summary = "Get dependencies", description = "Returns a list of dependencies for an element.", tags = {
			"Architecture" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<DependencyWithOccurrenceLocation> getDependenciesWithOccurrenceLocation(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam(INVERSE_PARAMETER_NAME) @Parameter(description = INVERSE_PARAMETER_DESCRIPTION) boolean inverse)
			throws StorageException {
		List<DependencyWithOccurrenceLocation> dependencyWithOccurrenceLocations = new ArrayList<>();
		// Without both the "type-dependencies" and "dependencies" indexes nothing is read, and the
		// empty list built above is returned rather than an error.
		if (hasRequiredProjectIndexes()) {
			// The same history option is used for every index opened in this request, so all
			// lookups reflect the same commit or branch state.
			HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
			TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
			// The path dependency index is opened under the explicit name "dependencies", the name
			// checked in hasRequiredProjectIndexes; the inverse branch later opens the same class
			// under "inverse-dependencies".
			DependencyListIndex pathDependencyIndex = openProjectIndex(DependencyListIndex.class,
					"dependencies", historyAccessOption);
			dependencyWithOccurrenceLocations = getDependenciesWithOccurrenceLocation(
					uniformPath, inverse, typeDependencyIndex, pathDependencyIndex,
					historyAccessOption);
		}
		return dependencyWithOccurrenceLocations;
	}

	/**
	 * Both non-empty branches pass their raw entries through createConciseLocations, so the caller
	 * receives the merged form whichever direction is requested.
	 */
	private List<DependencyWithOccurrenceLocation> getDependenciesWithOccurrenceLocation(
			UniformPath uniformPath,
			boolean inverse, TypeDependencyIndex typeDependencyIndex, DependencyListIndex pathDependencyIndex,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Lookups below use the plain file path string, so the architecture prefix is removed
		// first; other paths pass through unchanged.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		// Without a types index no file can be mapped to type names, so the result is empty even
		// when the indexes checked by the caller exist.
		if (projectIndexExists("types")) {
			TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
			if (inverse) {
				List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = calculateIncomingDependenciesWithOccurrenceInfo(
						typeDependencyIndex, pathDependencyIndex, historyAccessOption, uniformPath, typeIndex);
				return createConciseLocations(incomingDependenciesWithOccurrenceInfo);
			}

			// For outgoing dependencies, the type dependencies of the requested file itself hold
			// the per-type location maps searched later.
			List<TypeDependencies> typeDependency = typeDependencyIndex.getTypeDependencies(uniformPath.toString());

			List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = calculateOutgoingDependenciesWithOccurrenceInfo(
					pathDependencyIndex, uniformPath, typeIndex, typeDependency);
			return createConciseLocations(outgoingDependenciesWithOccurrenceInfo);

		}
		return Collections.emptyList();
	}

	/**
	 * Finds files pointing at uniformPath through the inverse index, then reads the occurrences
	 * from each depending file's own type dependencies, looking them up by the type names declared
	 * in uniformPath.
	 */
	private List<DependencyWithOccurrenceLocation> calculateIncomingDependenciesWithOccurrenceInfo(
			TypeDependencyIndex typeDependencyIndex, DependencyListIndex pathDependencyIndex, HistoryAccessOption historyAccessOption,
			UniformPath uniformPath,
			TypeIndex typeIndex) throws StorageException {
		DependencyListIndex incomingDependencyIndex = openProjectIndex(DependencyListIndex.class,
				"inverse-dependencies", historyAccessOption);
		// emptyIfNull makes a null lookup result behave as a file with no depending files.
		List<String> inversePathDependencies = CollectionUtils
				.emptyIfNull(incomingDependencyIndex.getDependingUniformPaths(uniformPath));
		List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = new ArrayList<>();
		for (String inversePathDependency : inversePathDependencies) {
			//to validate whether the inversePathDependency is really depending on the uniform path
			Set<String> outgoingDependency = new HashSet<>(CollectionUtils
					.emptyIfNull(pathDependencyIndex.getValue(inversePathDependency)));

			// Inverse entries without a matching entry in the forward index are skipped, so only
			// pairs present in both indexes produce results.
			if (!outgoingDependency.contains(uniformPath.toString())) {
				continue;
			}

			// Queried with a one-element list, so index 0 of the result holds the type names
			// declared in uniformPath; the result does not depend on the loop variable.
			List<List<String>> typesForFiles = typeIndex.getTypeNamesForFiles(
					Collections.singletonList(uniformPath.toString()));
			// These are the depending file's type dependencies; their location maps are searched
			// under the type names of uniformPath.
			List<TypeDependencies> typeDependency = typeDependencyIndex.getTypeDependencies(inversePathDependency);

			// emptyIfNull covers a file with no known types, in which case this depending file
			// contributes nothing.
			for (String typeForFile : CollectionUtils.emptyIfNull(typesForFiles.get(0))) {
				// Each entry produced here carries the depending file as dependencyUniformPath and
				// the file named by the location as its location path.
				incomingDependenciesWithOccurrenceInfo.addAll(
						generateDependenciesWithOccurrenceInfo(typeDependency, inversePathDependency,
								typeForFile));
			}
		}
		return incomingDependenciesWithOccurrenceInfo;
	}

	/**
	 * For each file the requested path depends on, finds the lines in the requested file's type
	 * dependencies that reference that file's types.
	 */
	private static List<DependencyWithOccurrenceLocation> calculateOutgoingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex, UniformPath uniformPath,
			TypeIndex typeIndex, List<TypeDependencies> typeDependenciesInUniformPath)
			throws StorageException {
		List<String> outgoingDependencyUniformPaths = CollectionUtils.emptyIfNull(
				pathDependencyIndex.getDependingUniformPaths(uniformPath));
		// The result is read positionally: element i holds the type names of
		// outgoingDependencyUniformPaths element i, and an element may be null or empty.
		List<List<String>> typesForDependencyFiles = typeIndex.getTypeNamesForFiles(outgoingDependencyUniformPaths);
		List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = new ArrayList<>();
		for (int i = 0; i < outgoingDependencyUniformPaths.size(); i++) {
			String dependencyUniformPath = outgoingDependencyUniformPaths.get(i);
			List<String> typesForDependencyFile = typesForDependencyFiles.get(i);

			// A file with type names is looked up per type; one with none falls through to the
			// third-party handling, which looks locations up by path instead. For example, paths
			// [a, b] with type lists [[A1, A2], []] give lookups for A1 and A2 on a and a
			// path-keyed lookup for b.
			if (typesForDependencyFile != null && !typesForDependencyFile.isEmpty()) {
				for (String typeForDependencyFile : typesForDependencyFile) {
					outgoingDependenciesWithOccurrenceInfo.addAll(
							generateDependenciesWithOccurrenceInfo(typeDependenciesInUniformPath,
									dependencyUniformPath,
									typeForDependencyFile));
				}
			} else {
				outgoingDependenciesWithOccurrenceInfo.addAll(
						generateDependencyObjectsForThirdParty(typeDependenciesInUniformPath, dependencyUniformPath));
			}
		}
		return outgoingDependenciesWithOccurrenceInfo;
	}

	/**
	 * If the dependency is from a third party and not from a type in the analyzed project, the linker can not
	 * assign the files to types of the analyzed project. Thus a generic dependency point without a location
	 * is created here to at least show that there is a relation.
	 */
	private static List<DependencyWithOccurrenceLocation> generateDependencyObjectsForThirdParty(
			List<TypeDependencies> typeDependenciesInUniformPath, String dependencyUniformPath) {
		List<DependencyWithOccurrenceLocation> dependencyTransportObjects = new ArrayList<>();
		Set<String> seenLocations = new HashSet<>();
		// Locations are gathered from every type dependency of the requested file under the key
		// dependencyUniformPath itself; null map results are dropped before the union, and the
		// identity set keeps distinct objects even when they compare equal.
		IdentityHashSet<ElementLocation> locations = new IdentityHashSet<>(
				CollectionUtils.unionSetAll(
						CollectionUtils.filterNullEntries(CollectionUtils.map(typeDependenciesInUniformPath,
								dep -> dep.getDependencyLocations().get(dependencyUniformPath)))));
		// Only text regions yield lines; seenLocations.add returns false for a location string
		// already emitted, so two objects describing the same region produce one entry. The
		// predicate has this side effect, so it must be evaluated exactly once per location.
		dependencyTransportObjects.addAll(CollectionUtils.filterAndMap(locations,
				location -> location instanceof TextRegionLocation && seenLocations.add(location.toLocationString()),
				location -> new DependencyWithOccurrenceLocation(dependencyUniformPath,
						location.getUniformPath(), ((TextRegionLocation) location).getRawStartLine())));
		// The placeholder with empty location path and line -1 is added only when no location was
		// found at all; if locations exist but none is a text region, the list stays empty.
		if (locations.isEmpty()) {
			dependencyTransportObjects.add(new DependencyWithOccurrenceLocation(dependencyUniformPath, "", -1));
		}

		return dependencyTransportObjects;
	}

	/**
	 * Emits one raw entry per text-region location stored under the given type name across all
	 * passed type dependencies, using the single-line constructor so each entry carries one line
	 * and an empty list.
	 */
	private static List<DependencyWithOccurrenceLocation> generateDependenciesWithOccurrenceInfo(
			List<TypeDependencies> typeDependenciesInUniformPath, String dependencyUniformPath,
			String typeForDependencyFile) {
		List<DependencyWithOccurrenceLocation> dependencyTransportObjects = new ArrayList<>();
		for (TypeDependencies dependencies : typeDependenciesInUniformPath) {
			// getOrDefault yields an empty list when a type dependency has no locations for this
			// type.
			List<ElementLocation> textRegionLocations =
					dependencies.getDependencyLocations().getOrDefault(typeForDependencyFile, Collections.emptyList());
			for (ElementLocation elementLocation : textRegionLocations) {
				// Other location kinds have no start line and are ignored.
				if (elementLocation instanceof TextRegionLocation) {
					dependencyTransportObjects.add(new DependencyWithOccurrenceLocation(dependencyUniformPath,
							elementLocation.getUniformPath(),
							((TextRegionLocation) elementLocation).getRawStartLine()));
				}
			}
		}
		return dependencyTransportObjects;
	}

	/**
	 * Groups raw entries by the pair of dependency path and location path and emits one entry per
	 * group with its lines sorted ascending, via the list constructor so dependencyLocation
	 * becomes -1. For example, (a, F, 12), (a, F, 3) and (b, F, 7) become (a, F, [3, 12]) and (b,
	 * F, [7]).
	 */
	private static List<DependencyWithOccurrenceLocation> createConciseLocations(
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo) {
		SetMap<DependencyLocationKey, Integer> dependencyLocationMap = new SetMap<>();
		for (DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation : dependenciesWithOccurrenceInfo) {
			DependencyLocationKey locationKey = new DependencyLocationKey(
					dependencyWithOccurrenceLocation.dependencyUniformPath,
					dependencyWithOccurrenceLocation.dependencyLocationUniformPath);
			dependencyLocationMap.add(locationKey, dependencyWithOccurrenceLocation.dependencyLocation);
		}
		List<DependencyWithOccurrenceLocation> finalDependencyWithOccurrenceLocation = new ArrayList<>();
		// Output order follows the key iteration order of the SetMap, not the order of the input
		// entries.
		UnmodifiableSet<DependencyLocationKey> keys = dependencyLocationMap.getKeys();
		for (DependencyLocationKey key : keys) {
			// Copied into a new list so it can be sorted and handed to the new entry without
			// sharing the map's collection.
			List<Integer> values = new ArrayList<>(dependencyLocationMap.getCollection(key));
			Collections.sort(values);
			finalDependencyWithOccurrenceLocation.add(new DependencyWithOccurrenceLocation(
					key.dependencyUniformPath, key.dependencyLocationUniformPath,
					values));
		}
		return finalDependencyWithOccurrenceLocation;
	}

	/**
	 * Grouping key for createConciseLocations; equality and hash cover both paths and tolerate
	 * nulls through Objects, so placeholder entries with an empty location path group per
	 * dependency path.
	 */
	private static class DependencyLocationKey {
		private final String dependencyUniformPath;
		private final String dependencyLocationUniformPath;

		public DependencyLocationKey(String dependencyUniformPath, String dependencyLocationUniformPath) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
		}

		@Override
		public int hashCode() {
			return Objects.hash(dependencyUniformPath, dependencyLocationUniformPath);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof DependencyLocationKey data) {
				return Objects.equals(dependencyLocationUniformPath, data.dependencyLocationUniformPath) && Objects
						.equals(dependencyUniformPath, data.dependencyUniformPath);
			}
			return false;
		}
	}

	/**
	 * JSON transfer object for the endpoint, also exported as a TypeScript type; the property name
	 * constants tie the Jackson annotations on the fields and on the creator together.
	 */
	@ExportToTypeScript
	public static class DependencyWithOccurrenceLocation {

		private static final String DEPENDENCY_UNIFORM_PATH_PROPERTY = "dependencyUniformPath";
		private static final String DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY = "dependencyLocationUniformPath";
		private static final String DEPENDENCY_LOCATION_PROPERTY = "dependencyLocation";
		private static final String DEPENDENCY_LOCATIONS_PROPERTY = "dependencyLocations";

		/** For outgoing dependencies this path specifies the file depended on, for inverse dependencies it
		 * specifies the depending file. */
		@JsonProperty(DEPENDENCY_UNIFORM_PATH_PROPERTY)
		private final String dependencyUniformPath;

		/** The path of the file containing the location of the dependency. */
		@JsonProperty(DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY)
		private final String dependencyLocationUniformPath;

		/** Line number at which the dependency is located in the file specified by the dependencyLocationUniformPath */
		@JsonProperty(DEPENDENCY_LOCATION_PROPERTY)
		private final int dependencyLocation;

		/**
		 * Line numbers at which the dependency is located in the file specified by the dependencyLocationUniformPath.
		 */
		@JsonProperty(DEPENDENCY_LOCATIONS_PROPERTY)
		private final List<Integer> dependencyLocations;

		/**
		 * Single-occurrence form used for raw entries; the line list starts empty.
		 */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath, String dependencyLocationUniformPath,
				int dependencyLocation) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = dependencyLocation;
			dependencyLocations = new ArrayList<>();
		}

		/**
		 * Merged form produced by createConciseLocations; dependencyLocation is fixed at -1 and
		 * the lines are carried only in dependencyLocations.
		 */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath, String dependencyLocationUniformPath,
				List<Integer> dependencyLocations) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = -1;
			this.dependencyLocations = dependencyLocations;

		}

		/**
		 * Used by Jackson when reading JSON, restoring all four properties as given, including the
		 * -1 or empty list of either form.
		 */
		@JsonCreator
		private DependencyWithOccurrenceLocation(
				@JsonProperty(DEPENDENCY_UNIFORM_PATH_PROPERTY) String dependencyUniformPath,
				@JsonProperty(DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY) String dependencyLocationUniformPath,
				@JsonProperty(DEPENDENCY_LOCATION_PROPERTY) int dependencyLocation,
				@JsonProperty(DEPENDENCY_LOCATIONS_PROPERTY) List<Integer> dependencyLocations) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = dependencyLocation;
			this.dependencyLocations = dependencyLocations;
		}

		@Override
		public String toString() {
			// The single dependencyLocation is not part of the text, so raw entries print an empty
			// list.
			return dependencyUniformPath + ", " + dependencyLocationUniformPath + ", " + dependencyLocations;
		}

		public String getDependencyUniformPath() {
			return dependencyUniformPath;
		}

		public List<Integer> getDependencyLocations() {
			return dependencyLocations;
		}
	}
}
