package org.solmerio.engine.index.dependencies;

import com.google.common.collect.Lists;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.dependencies.abap.AbapDependencyCollection;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.PreprocessorExpansionsIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Gather per file dependencies to other files. The dependencies are purely
 * based on token elements. Type dependencies are stored as well.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class DependencySynchronizer extends AnalysisStepBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Languages for which we support config-file based include paths aka to be
	 * included files ({asset,config}-paths).
	 */
	private static final EnumSet<ELanguage> LANGUAGES_WITH_FILE_INCLUDE_LOOKUP = EnumSet.of(ELanguage.PHP, ELanguage.C,
			ELanguage.CPP);

	/** Content index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** Path lookup index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	/** Binary File Info index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** SimulinkModInfoIndex reads the information for the simulink model files */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Provides references to Simulink data dictionaries in Simulink models and
	 * Cs/Cpps/Headers.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Index with uploaded external dependency data. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalDependencyIndex externalDependencyIndex;

	/** Delta of {@link #externalDependencyIndex}. */
	@DeltaSource(ExternalDependencyIndex.class)
	private KeyDelta externalDependencyDelta;

	/** {@link DependencyListIndex} index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = DependencyListIndex.DEPENDENCY_INDEX_NAME)
	private DependencyListIndex dependencyIndex;

	/** {@link DependencyListIndex} index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = DependencyListIndex.INVERSE_DEPENDENCY_INDEX_NAME)
	private DependencyListIndex inverseDependencyIndex;

	/** Indexes the type dependencies of a file */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeDependencyIndex typeDependencyIndex;

	/** Indexes the type dependencies that cannot be resolved within the current project. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UnresolvedDependenciesIndex unresolvedDependenciesIndex;

	/** Provides lookup for the project module for a given unified path */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectModuleIndex projectModuleIndex;

	/** Control whether third-party dependencies should be included into the dependency and inverse dependency indices. */
	public static final String INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME = "include-third-party-dependencies";
	/** See the option description and {@link #INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME}. */
	@StepParameter(value = INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME, optional = true)
	private boolean includeThirdPartyDependencies = false;

	/** Control whether case sensitive header resolution should be performed. */
	public static final String PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME = "perform-case-sensitive-header-resolution";
	/** See the option description and {@link #PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME}. */
	@StepParameter(value = PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME, optional = true)
	private boolean performCaseSensitiveHeaderResolution = false;

	/** Controls whether dependencies are also found within fully excluded code sections (see option description). */
	public static final String FIND_DEPENDENCIES_IN_EXCLUDED_CODE_OPTION_NAME = "find-dependencies-in-excluded-code";
	/** See the option description and {@link #FIND_DEPENDENCIES_IN_EXCLUDED_CODE_OPTION_NAME}. */
	@StepParameter(value = FIND_DEPENDENCIES_IN_EXCLUDED_CODE_OPTION_NAME, optional = true)
	private boolean findCppDependenciesInExcludedCode = false;

	/** Controls whether types from the call chain should be included. */
	public static final String INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME = "include-intermediary-types-in-call-chain";
	/** See the option description and {@link #INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME}. */
	@StepParameter(value = INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME, optional = true)
	private boolean includeIntermediaryTypesInCallChain = false;

	/** Index with type information for the files */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/** Delta of {@link TypeDeltaIndex}. */
	@DeltaSource(TypeDeltaIndex.class)
	private KeyDelta typeDeltaIndexDelta;

	/** Delta of {@link SimulinkDataDictionaryIndex}. */
	@DeltaSource(SimulinkDataDictionaryIndex.class)
	private KeyDelta simulinkDataDictionaryDelta;

	/** Index with tsconfig paths */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TsConfigPathsIndex tsconfigPathsIndex;

	/**
	 * Index with information about which module (i.e. repository) an object is
	 * associated with.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/** Delta of {@link AbapThirdPartyPathsIndex}. */
	@DeltaSource(AbapThirdPartyPathsIndex.class)
	private KeyDelta abapThirdPartyPathsIndexDelta;

	/** Provides compile commands for the project */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	/** Pre-processor expansion index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	/** Previous revision of {@link AbapThirdPartyPathsIndex}) */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private AbapThirdPartyPathsIndex abapThirdPartyPathsIndexPrevRevision;

	/** Index of variable writes. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private VariableWriteDependencyIndex variableWriteIndex;

	/** Resolver for file includes. Lazy initialized, acquire the instance
	 *  of this resolver via {@link #getFileIncludeLookup} */
	private FileIncludeLookup fileIncludeLookup = null;

	/** Cache for lookups in {@link #typeIndex}, created per execution. */
	private TypeIndexCache typeIndexCache;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The cache is rebuilt on each run so that type lookups from an earlier run are never
		// reused.
		typeIndexCache = new TypeIndexCache(typeIndex);
		fileIncludeLookup = null;
		List<String> deletedPaths = typeDeltaIndexDelta.getDeletedKeysAsStrings();
		List<String> modifiedPaths = typeDeltaIndexDelta.getAddedOrChangedKeysAsStrings();

		// A change in third-party paths changes how unchanged files resolve. Files whose stored
		// dependencies name an affected type are treated like modified paths, so their inverse
		// entries are removed and their dependencies are recollected.
		if (!abapThirdPartyPathsIndexDelta.isEmpty()) {
			List<String> outdatedThirdPartyTypes = determineChangedThirdPartyTypes();
			modifiedPaths.addAll(findFilesDependingOnThirdPartyTypes(new HashSet<>(outdatedThirdPartyTypes)));
		}

		// paths for which dependencies need to be collected (modified or depending on
		// those)
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths, modifiedPaths);

		// Both lists are filled by collectDependencies. fileDependencies is derived from
		// typeDependencies, so each has one pair per path whose content was found and extracted
		// without error.
		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();
		collectDependencies(pathsToUpdate, fileDependencies, typeDependencies);

		// first remove inverse dependencies of deleted and modified paths, then update
		// the local data
		Set<String> modifiedOrDeletedPaths = CollectionUtils.unionSet(modifiedPaths, deletedPaths);
		// This must run before setValues below. The inverse entries are found through the old
		// forward dependencies, which are still in dependencyIndex at this point.
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex,
				new ArrayList<>(modifiedOrDeletedPaths));
		// Deleted paths get no new entries, so their rows are dropped here. Modified paths are
		// overwritten by setValues instead.
		dependencyIndex.removeValues(deletedPaths);
		inverseDependencyIndex.removeValues(deletedPaths);

		typeDependencyIndex.removeTypeDependencies(deletedPaths);
		unresolvedDependenciesIndex.removePaths(deletedPaths);

		typeDependencyIndex.setTypeDependencies(typeDependencies);
		// The forward index and the inverse update both come from the same fileDependencies, so
		// the two indices stay consistent with each other.
		dependencyIndex.setValues(fileDependencies);
		DependencyIndexBase.updateInverseDependencyIndex(inverseDependencyIndex, fileDependencies,
				contentIndex.getAllKeys());
	}

	/**
	 * Find all files that have at least one outdated third party type in their dependencies,
	 * that might be effected by a change in the set of third-party types
	 */
	private Set<String> findFilesDependingOnThirdPartyTypes(Set<String> outdatedThirdPartyTypes) throws StorageException {
		// An empty set skips the scan over every entry of dependencyIndex.
		if (outdatedThirdPartyTypes.isEmpty()) {
			return Collections.emptySet();
		}
		Set<String> result = new HashSet<>();
		for (Pair<String, ArrayList<String>> entry : dependencyIndex.getAllEntries()) {
			// Third-party dependencies are stored as raw names rather than file paths (see
			// getFileDependencies), so they can be matched directly against type names.
			if (CollectionUtils.anyMatch(entry.getSecond(), outdatedThirdPartyTypes::contains)) {
				result.add(entry.getFirst());
			}
		}

		return result;
	}

	/**
	 * Return a list of types that need to be updated, because their paths in third party object path indexing changed from previous revision
	 */
	private List<String> determineChangedThirdPartyTypes() throws StorageException {
		// The previous paths of deleted keys are all outdated.
		List<String> outdatedThirdPartyTypes = new ArrayList<>(abapThirdPartyPathsIndexPrevRevision.getObjectPathsForKeys(abapThirdPartyPathsIndexDelta.getDeletedKeysAsStrings()));

		List<String> addedOrChangedKeys = abapThirdPartyPathsIndexDelta.getAddedOrChangedKeysAsStrings();
		// This list runs parallel to addedOrChangedKeys. A null at index i means that key did not
		// exist in the previous revision.
		List<String> previousThirdPartyPaths = abapThirdPartyPathsIndexPrevRevision.getObjectPathsForKeys(addedOrChangedKeys);
		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			// i.e. this is a key that didn't exist before
			if (previousThirdPartyPaths.get(i) == null) {
				String addedObjectName = AbapThirdPartyPathsIndex.getObjectName(addedOrChangedKeys.get(i));
				EAbapObjectType addedObjectType = AbapThirdPartyPathsIndex.getObjectType(addedOrChangedKeys.get(i));
				// Before the key existed, files could only refer to the object by its
				// unknown-object names. Both forms, with and without the object type, are added so
				// that those files are recollected.
				outdatedThirdPartyTypes.add(AbapDependencyCollection.getDependencyNameForUnknownObjectOfType(addedObjectName, addedObjectType));
				outdatedThirdPartyTypes.add(AbapDependencyCollection.getDependencyNameForUnknownObjectAndType(addedObjectName));
			} else {
				// For a changed key, the path it had in the previous revision is outdated.
				outdatedThirdPartyTypes.add(previousThirdPartyPaths.get(i));
			}
		}
		return outdatedThirdPartyTypes;
	}

	/**
	 * Returns all paths that need to be updated due to data dictionary changes.
	 * Otherwise it returns the modified paths and the paths depending on modified
	 * or deleted paths.
	 */
	private Set<String> getPathsToUpdate(List<String> deletedPaths, List<String> modifiedPaths)
			throws StorageException {
		// Any data dictionary change forces every file known to the type index to be recollected,
		// regardless of the other deltas.
		if (!simulinkDataDictionaryDelta.isEmpty()) {
			return new HashSet<>(typeIndexCache.getAllFiles());
		}

		// First add modified paths
		Set<String> pathsToUpdate = new HashSet<>(modifiedPaths);
		// Now add inverse dependencies both for modified and deleted paths
		pathsToUpdate.addAll(getInverseDependencies(deletedPaths));
		// Files that depend on a modified path may now resolve differently, so they are
		// recollected as well.
		pathsToUpdate.addAll(getInverseDependencies(modifiedPaths));
		// remove deleted paths that may be added as inverse dependencies
		CollectionUtils.removeAll(pathsToUpdate, deletedPaths);

		// since we use the external dependency data if available, we have to
		// re-compute whenever external dependencies are added or removed
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getAddedOrChangedKeysAsStrings()));
		// Removing uploaded data also changes the result, because external targets are kept only
		// while they are uploaded.
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getDeletedKeysAsStrings()));

		// if types were introduced on relative paths, we should add those files to the outputdata. E.g., mytype/index.ts
		// can make mytype resolve to mytype/index.ts, if that identifier was already unresolved
		Set<String> types = typeIndex.getTypeNamesForFiles(modifiedPaths).stream().flatMap(Collection::stream).collect(Collectors.toSet());
		if (!types.isEmpty()) {
			// Only files that earlier recorded one of these type names as unresolved are added.
			pathsToUpdate.addAll(unresolvedDependenciesIndex.getPathsForTypes(types));
		}

		return pathsToUpdate;
	}

	/**
	 * Inserts a dependency into fileDependencies for all provided paths.
	 *
	 * @param fileDependencies         List of file dependencies that will be
	 *                                 updated for all provided paths
	 * @param pathToTypeDependencies   List of type dependencies that will be
	 *                                 updated for all provided paths
	 */
	private void collectDependencies(Collection<String> paths, PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies) throws StorageException {
		// A single factory is shared by the chunk pass and the file-dependency pass.
		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(typeIndexCache, projectModuleIndex);
		ArrayList<String> pathList = new ArrayList<>(paths);
		// External dependency data is loaded once for all paths, not per chunk.
		ListMap<String, ExternalDependencyInfo> dependencyInfos = externalDependencyIndex.getAllDependenciesForFiles(pathList);
		PairList<String, ArrayList<String>> unresolvedDependencyValues = new PairList<>();
		// Filled during the chunk pass and read in getFileDependencies. Every path with a
		// pathToTypeDependencies entry also has a language here.
		Map<String, ELanguage> languageCache = new HashMap<>(pathList.size());

		// Content is loaded in chunks of 500 paths. For example, 1,234 paths are processed as
		// chunks of 500, 500 and 234.
		List<List<String>> pathChunks = Lists.partition(pathList, 500);
		for (List<String> pathChunk : pathChunks) {
			collectDependenciesForChunk(pathToTypeDependencies, lookupFactory, dependencyInfos, unresolvedDependencyValues,
					pathChunk, languageCache);
		}

		// This must be built after all chunks, so that types referenced from any chunk are
		// resolved.
		ListMap<String, String> typesToFiles = buildTypesToFilesMapping(pathToTypeDependencies);

		// building the file dependencies requires an up-to-date typesToFiles map
		for (int i = 0; i < pathToTypeDependencies.size(); i++) {
			String uniformPath = pathToTypeDependencies.getFirst(i);
			fileDependencies.add(uniformPath,
					getFileDependencies(uniformPath, pathToTypeDependencies.getSecond(i), typesToFiles,
							dependencyInfos.getCollectionOrEmpty(uniformPath), lookupFactory, languageCache));
		}

		// Unresolved types are stored here, not in execute, and only for paths that were extracted
		// successfully.
		unresolvedDependenciesIndex.setUnresolvedDependencies(unresolvedDependencyValues);
	}

	/** Collects the dependencies in a given paths */
	private void collectDependenciesForChunk(PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies, TypeLookupEnvironmentFactory lookupFactory, ListMap<String, ExternalDependencyInfo> dependencyInfos, PairList<String, ArrayList<String>> unresolvedDependencyValues, List<String> pathChunk, Map<String, ELanguage> languageCache)
			throws StorageException {
		// Paths without content are dropped, so they produce no dependency entries at all.
		List<TokenElementInfo> elements = CollectionUtils.filter(contentIndex.getValues(pathChunk),
				Objects::nonNull);
		// Old variable writes of the whole chunk are removed before the new ones are registered,
		// so a write that no longer exists does not remain in variableWriteIndex.
		unregisterVariableWrites(elements);
		registerVariableWrites(elements);

		// A failure is logged and the element is skipped. Nothing is added for it, because both
		// adds come after the extraction.
		for (TokenElementInfo element : elements) {
			languageCache.put(element.getUniformPath(), element.getLanguage());
			try {
				collectDependencies(element, pathToTypeDependencies, lookupFactory, dependencyInfos, unresolvedDependencyValues, getFileIncludeLookup(element.getLanguage()));
			} catch (AssertionError | SolmeRioException e) {
				LOGGER.error("Error while collecting dependencies in " + element.getUniformPath() + ": " + e.getMessage(),
						e);
			}
		}
	}

	/** Return the {@link #fileIncludeLookup} instance, initializing when necessary */
	private FileIncludeLookup getFileIncludeLookup(ELanguage language) throws StorageException {
		// Other languages get null, which the element-level collectDependencies accepts as
		// @Nullable.
		if (!LANGUAGES_WITH_FILE_INCLUDE_LOOKUP.contains(language)) {
			return null;
		}

		// The lookup is built on first use in each run. Its preloaded path lookup is costly, so it is
		// created only when a PHP, C or C++ file is processed.
		if (fileIncludeLookup == null) {
			fileIncludeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup());
		}

		return fileIncludeLookup;
	}

	/**
	 * Registers any variable writes of the provided elements in the
	 * variableWriteIndex
	 */
	private void registerVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			DependencyAnalysisFactory
					.createVariableWriteDependencyStrategy(element.getLanguage()).registerVariableWrite(element, variableWriteIndex);
		}
	}

	/**
	 * Unregisters any variable writes of the provided elements in the
	 * variableWriteIndex
	 */
	private void unregisterVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			DependencyAnalysisFactory
					.createVariableWriteDependencyStrategy(element.getLanguage()).unregisterVariableWrites(element, variableWriteIndex);
		}
	}

	/** Collect the dependencies in the provided element to other assets */
	private void collectDependencies(TokenElementInfo element, PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies, TypeLookupEnvironmentFactory lookupFactory, ListMap<String, ExternalDependencyInfo> dependencyInfos, PairList<String, ArrayList<String>> unresolvedDependencyValues, @Nullable FileIncludeLookup fileIncludeLookup) throws SolmeRioException {
		String uniformPath = element.getUniformPath();
		ELanguage language = element.getLanguage();
		IDependencyExtractor extractor = DependencyAnalysisFactory.createDependencyExtractor(language);

		DependencyExtractionSettings dependencyExtractionSettings = new DependencyExtractionSettings(includeThirdPartyDependencies, includeIntermediaryTypesInCallChain, performCaseSensitiveHeaderResolution, findCppDependenciesInExcludedCode);
		ITypeLookupEnvironment lookupEnvironment = lookupFactory.getLookupEnvironment(uniformPath, language);
		// The lookup environment is obtained per path, so unresolved types are cleared to record
		// only this element's types at the add below.
		lookupEnvironment.clearUnresolvedTypes();

		var dependencyExtractionIndexes = new DependencyExtractionIndexes(contentIndex, binaryElementIndex, simulinkModelInfoIndex,
			simulinkDataDictionaryIndex, variableWriteIndex, abapThirdPartyPathsIndex,
			tsconfigPathsIndex, fileIncludeLookup, compileCommandIndex, preprocessorExpansionsIndex);
		List<TypeDependencies> dependencies = new ArrayList<>(extractor.extractDependencies(element, dependencyExtractionIndexes, lookupEnvironment, dependencyExtractionSettings));
		// Sorted so that the stored order does not depend on the order of lookup.
		unresolvedDependencyValues.add(uniformPath, new ArrayList<>(CollectionUtils.sort(lookupEnvironment.getUnresolvedTypes())));
		collectExternallyUploadedDependencies(uniformPath, dependencies, dependencyInfos);
		// Copied because PairList holds ArrayList values.
		pathToTypeDependencies.add(uniformPath, new ArrayList<>(dependencies));
	}

	// Maps every type referenced by any collected path to the files that declare it, using one
	// batched lookup in the type index cache.
	private ListMap<String, String> buildTypesToFilesMapping(PairList<String, ArrayList<TypeDependencies>> typeDependencies) throws StorageException {
		Set<String> allDependencies = new HashSet<>();
		for (int i = 0; i < typeDependencies.size(); i++) {
			for (TypeDependencies dependency : typeDependencies.getSecond(i)) {
				allDependencies.addAll(dependency.getDependencies());
			}
		}

		// typesToFiles.addAll needs stable iteration order
		List<String> allDependenciesToLoad = new ArrayList<>(allDependencies);

		ListMap<String, String> typesToFiles = new ListMap<>();
		List<List<String>> allFilesLists = typeIndexCache.getFilesForTypes(allDependenciesToLoad);
		for (int i = 0; i < allDependenciesToLoad.size(); i++) {
			// allFilesLists runs parallel to allDependenciesToLoad, which is why that list must
			// keep its order.
			typesToFiles.addAll(allDependenciesToLoad.get(i), allFilesLists.get(i));
		}
		return typesToFiles;
	}

	/** Add the externally uploaded dependencies to the current data. */
	private static void collectExternallyUploadedDependencies(String path, List<TypeDependencies> dependencies,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) {
		List<ExternalDependencyInfo> externalDependencyInfos = dependencyInfos.getCollection(path);
		// A path without uploaded data keeps only the dependencies that were extracted.
		if (externalDependencyInfos == null || externalDependencyInfos.isEmpty()) {
			return;
		}

		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
		for (ExternalDependencyInfo externalDependencyInfo : externalDependencyInfos) {
			for (ExternalDependencyInfo.Dependency externalDependency : externalDependencyInfo.getDependencies()) {
				dependencyLocations.addAll(externalDependency.getTarget(), externalDependency.getLocations());
			}
		}
		// All uploaded targets of the path are merged into one entry, keyed by target with their
		// locations.
		dependencies.add(new TypeDependencies(path, dependencyLocations));
	}

	/**
	 * Returns a list of file dependencies for the given uniform path based on its type dependencies.
	 */
	private ArrayList<String> getFileDependencies(String uniformPath, List<TypeDependencies> dependencies, ListMap<String, String> typesToFiles, List<ExternalDependencyInfo> externalDependencies, TypeLookupEnvironmentFactory typeLookupEnvironmentFactory, Map<String, ELanguage> languageCache) {
		// The filtering strategy is chosen by the language of the depending file.
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory.createTypeDependencyMappingStrategy(languageCache.get(uniformPath));
		Set<String> result = new HashSet<>();

		List<String> dependencyList = new ArrayList<>();
		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}
		for (String dependency : dependencyList) {
			List<String> uniformPaths = typesToFiles.getCollection(dependency);

			if (uniformPaths != null && !uniformPaths.isEmpty()) {
				Set<String> paths = new HashSet<>(uniformPaths);
				// A type declared in the same file yields no dependency on itself.
				paths.remove(uniformPath);
				result.addAll(typeDependencyMappingStrategy.filterDependencies(uniformPath, paths, typeLookupEnvironmentFactory));
			} else if (includeThirdPartyDependencies || containsExternalDependencyTo(externalDependencies, dependency)) {
				// Include third party dependencies only when option is set or when uploaded externally
				result.add(dependency);
			}
		}
		// Sorted for a stable stored order.
		return new ArrayList<>(CollectionUtils.sort(result));
	}

	/** Returns true if the external dependencies contain a dependency to <code>target</code> */
	private static boolean containsExternalDependencyTo(List<ExternalDependencyInfo> externalDependencies, String target) {
		// The target set is rebuilt on every call, once per unresolved dependency, whenever the
		// option is off.
		return CollectionUtils.map(externalDependencies, ExternalDependencyInfo::getDependencies).stream().flatMap(Collection::stream).map(ExternalDependencyInfo.Dependency::getTarget).collect(Collectors.toSet()).contains(target);
	}

	/** Retrieves all inverse dependencies for all provided paths */
	private List<String> getInverseDependencies(List<String> uniformPaths) throws StorageException {
		ArrayList<String> result = new ArrayList<>();
		// Paths without an inverse entry return null and are skipped.
		for (ArrayList<String> value : inverseDependencyIndex.getValues(uniformPaths)) {
			if (value != null) {
				result.addAll(value);
			}
		}
		return result;
	}
}
