package org.solmerio.engine.index.code_clones;

import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.tokens.WiaTokenUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.code_clones.align.CloneAstAligner;
import org.solmerio.engine.index.code_clones.constraint.ICloneClassConstraint;
import org.solmerio.engine.index.code_clones.constraint.MinimalOverlappingConstraint;
import org.solmerio.engine.index.code_clones.constraint.SimilarityConstraint;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.code_clones.report.CollectingCloneClassReporter;
import org.solmerio.engine.index.code_clones.report.SizeFilteringCollectingCloneClassReporter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Incremental clone synchronizer. */
@SuppressWarnings("deprecation")
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CloneSynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name and description for parameter {@link #cloneClassSizeLimit}. */
	public static final String CLONE_CLASS_SIZE_LIMIT_PARAMETER = "clone-class-size-limit";

	/** Name and description for parameter {@link #allowGaps}. */
	public static final String ALLOW_GAPS_PARAMETER = "allow-gaps";

	/**
	 * Name and description for parameter {@link #includeClosedSpecItems}.
	 */
	public static final String INCLUDE_CLOSED_SPEC_ITEMS = "include-closed-spec-items";

	/** Name and description for parameter {@link #cloneLength}. */
	public static final String MIN_CLONE_LENGTH_PARAMETER = "min-clone-length";

	/**
	 * Whether clones with gaps are detected. See
	 * {@link #MIN_CLONE_LENGTH_PARAMETER}.
	 * <p>
	 * Defaults to false. If gap detection is explicitly needed, this can be
	 * enabled.
	 */
	@StepParameter(ALLOW_GAPS_PARAMETER)
	private boolean allowGaps = false;

	/**
	 * Include clones for work items which are already closed. Defaults to false.
	 */
	@StepParameter(INCLUDE_CLOSED_SPEC_ITEMS)
	private boolean includeClosedSpecItems = false;

	/** Clone class size limit for clone reporting */
	@StepParameter(CLONE_CLASS_SIZE_LIMIT_PARAMETER)
	private int cloneClassSizeLimit;

	/** Index of pre-AST-aligned clones */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathChunkIndex;

	/** Index of pre-AST-aligned clones */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private CloneChunkByHashIndex byHashChunkIndex;

	/** Min clone length parameter */
	@StepParameter(MIN_CLONE_LENGTH_PARAMETER)
	private int cloneLength;

	/**
	 * The content delta, which is used to detect changed resources.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The content index (which contains all token elements) */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/**
	 * Result synchronizer for the clone detection results.
	 */
	@StepParameterObject
	private final CloneDetectionResultSynchronizer resultSynchronizer = new CloneDetectionResultSynchronizer();

	/**
	 * Patterns for ignored paths. Files matching any of these patterns will be
	 * excluded from the clone detection.
	 */
	@StepParameter(value = "ignored-pattern", optional = true)
	private final List<String> ignoredUniformPathPatterns = new ArrayList<>();

	/** Compiled version of {@link #ignoredUniformPathPatterns}. */
	private PatternList compiledIgnoredUniformPathPatterns;

	/** Caches loaded token element infos */
	private TokenElementIndexCache tokenElementCache;

	/** {@inheritDoc} */
	@Override
	public void execute() throws Exception {
		// compile the ignored patterns
		compiledIgnoredUniformPathPatterns = CloneAnalysisUtils
				.compileUniformPathPatterns(ignoredUniformPathPatterns);

		// The cache below is built from the changed paths, so they must be determined first.
		List<String> changedPaths = determineChangedPaths();

		// the cache works on uniform paths, thus the string paths are converted
		tokenElementCache = new TokenElementIndexCache(contentIndex,
				UniformPathCompatibilityUtil.convertCollection(changedPaths));

		// Language filtering reads from tokenElementCache, so it can only run after the cache
		// exists.
		changedPaths = filterPathsByLanguage(changedPaths);

		// Parallel batches add to this set concurrently, so it must be synchronized.
		Set<String> allOtherPathsAffectedByClones = Collections
				.synchronizedSet(new HashSet<>());

		// The first pass synchronizes the changed paths and collects every other file that shares
		// a clone class with them, since those files' clone results change too.
		executeInParallelBatches(changedPaths, batch -> {
			Collection<CloneClass> cloneClasses = synchronizeClones(batch);
			allOtherPathsAffectedByClones.addAll(getCloneUniformPaths(cloneClasses));
		});

		// Paths already handled in the first pass are dropped so the second pass covers only files
		// reached through clone classes.
		CollectionUtils.removeAll(allOtherPathsAffectedByClones, changedPaths);
		List<String> paths = new ArrayList<>(allOtherPathsAffectedByClones);

		// The clone classes from the second pass are not inspected, so synchronization spreads
		// only one step beyond the changed files.
		executeInParallelBatches(paths, this::synchronizeClones);

		// Clone classes are persisted only after both passes have finished. Deletions are
		// persisted last and use the path-only filter, since deleted keys have no token element to
		// take a language from.
		resultSynchronizer.persistCloneClasses();
		resultSynchronizer
				.persistDeletions(filterPathsByPathOnly(contentDelta.getDeletedKeysAsStrings()));
	}

	/** Returns all paths which have changed, filtered for ignored resources. */
	private List<String> determineChangedPaths() throws StorageException {
		// A set, because the added or changed keys and the paths of changed clone classes may
		// overlap.
		Set<String> changedPaths = new HashSet<>();
		// we need to handle the special case of the architecture or context file here,
		// which will cause the full clone class to be potentially (partially) deleted.
		// Thus we have to recompute these for all files
		if (resultSynchronizer.isReportCrossComponentClones()
				&& contentDelta.getAddedOrChangedKeysAsStrings().contains(
						resultSynchronizer.getCrossComponentClonesArchitectureFile())) {
			// A changed architecture file can change every cross-component clone class, so every
			// non-ignored path in the content index is recomputed.
			List<String> allRelevantPaths = filterPathsByPathOnly(contentIndex.getAllKeys());
			changedPaths.addAll(allRelevantPaths);
			changedPaths.addAll(resultSynchronizer.getPathsOfChangedCloneClasses(allRelevantPaths));
		} else {
			changedPaths.addAll(filterPathsByPathOnly(contentDelta.getAddedOrChangedKeysAsStrings()));
			changedPaths.addAll(resultSynchronizer.getPathsOfChangedCloneClasses(
					contentDelta.getAllKeysAsStrings()));
		}

		// Deleted paths are not synchronized here; they are handled by persistDeletions at the end
		// of execute.
		CollectionUtils.removeAll(changedPaths, contentDelta.getDeletedKeysAsStrings());
		return new ArrayList<>(changedPaths);
	}

	/** Filters only for ignored files (which will be removed in some cases). */
	private List<String> filterPathsByPathOnly(List<String> paths) {
		// Unlike filterPathsByLanguage, this needs no token element, so it also works for deleted
		// keys and for all index keys.
		return CollectionUtils.filter(paths,
				path -> CloneAnalysisUtils.isNonIgnoredPath(path,
						compiledIgnoredUniformPathPatterns));
	}

	/** Filters for language / ignored file. */
	private List<String> filterPathsByLanguage(List<String> paths) {
		// Requires tokenElementCache to be initialized.
		return CollectionUtils.filter(paths,
				path -> CloneAnalysisUtils.isNonIgnoredLanguage(getLanguageForPath(path)));
	}

	/** Returns the language for a given path */
	private @Nullable ELanguage getLanguageForPath(@NonNull String path) {
		try {
			TokenElementInfo element = tokenElementCache
					.getTokenElementInfo(UniformPathCompatibilityUtil.convert(path));
			if (element == null) {
				return null;
			}
			return element.getLanguage();
		} catch (StorageException e) {
			// A storage failure is logged and treated as an unknown language, so one unreadable
			// element does not abort the step.
			LOGGER.warn("Could not load TokenElementInfo for '{}'", path, e);
			return null;
		}
	}

	/** Synchronizes clones for the given uniform paths. */
	private Collection<CloneClass> synchronizeClones(List<String> uniformPaths) throws StorageException {
		// we use naive clone detection to find all possibly affected clone classes.
		Collection<CloneClass> cloneClasses = getCloneClasses(uniformPaths);

		// other files can contain clone classes, thus load all variable elements.
		Set<String> cloneUniformPaths = getCloneUniformPaths(cloneClasses);

		// the loaded token elements for the delta and all clone uniform paths
		// note that the intersection of the keys for this map do not have to have the
		// same size after this step, as we might remove some elements by language
		// filtering or the content index does not contain a token element for
		// an uniform path.
		Map<String, TokenElementInfo> uniformPathToElement = loadTokenElements(
				uniformPaths, cloneUniformPaths);

		// To avoid running into NPEs and failed clones we remove
		// all clones which do not have a token element associated here.
		removeClonesWithoutTokenElement(cloneClasses, uniformPathToElement);

		// first apply all filters, which do not need the AST aligned clones
		cloneClasses = new UnitAwareCloneClassFilter(cloneLength, getPreAstAlignmentConstraints())
				.filterCloneClasses(cloneClasses, uniformPathToElement);

		// The scan is skipped unless at least one clone lies in a work item path.
		if (!includeClosedSpecItems
				&& cloneUniformPaths.stream().anyMatch(WiaUtils::isWorkItemPath)) {
			cloneClasses = removeClonesForClosedSpecItems(cloneClasses, uniformPathToElement);
		}

		// This must run after the closed-item removal so that alignment and unit counts only cover
		// the remaining clones.
		CloneClassAndUnitCountUpdater updater = new CloneClassAndUnitCountUpdater(cloneClasses,
				uniformPathToElement);
		updater.computeCloneClassesAndUnitCounts();
		cloneClasses = updater.getCloneClasses();

		// now apply all filters which should be applied for aligned clones
		cloneClasses = new UnitAwareCloneClassFilter(cloneLength,
				Collections.singletonList(new MinimalOverlappingConstraint(cloneLength)))
						.filterCloneClasses(cloneClasses, uniformPathToElement);

		resultSynchronizer.persistDetectionResults(uniformPaths, cloneClasses,
				updater.getUniformPathToUnitCount(), contentIndex);
		return cloneClasses;
	}

	/**
	 * Removes clones for closed spec items
	 */
	private static Collection<CloneClass> removeClonesForClosedSpecItems(
			Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> uniformPathToElement) {
		for (CloneClass cloneClass : cloneClasses) {
			// Whether a class holds work items is decided by one arbitrary clone of that class.
			if (!WiaUtils.isWorkItemPath(CollectionUtils.getAny(cloneClass.getClones()).getUniformPath())) {
				// no work items
				continue;
			}
			// Removal is deferred until iteration over getClones() has finished, so the collection
			// being iterated is not modified.
			Set<Clone> clonesToRemove = new HashSet<>();
			for (Clone clone : cloneClass.getClones()) {
				TokenElementInfo elementInfo = uniformPathToElement.get(clone.getUniformPath());
				// The map lookup cannot miss, because clones without an element were already
				// removed. orElseThrow fails if the closed state of an item cannot be determined.
				if (WiaTokenUtils.isItemClosed(elementInfo.getTokens()).orElseThrow()) {
					clonesToRemove.add(clone);
				}
			}
			for (Clone clone : clonesToRemove) {
				cloneClass.remove(clone);
			}
		}

		// A class with fewer than two clones is no longer a clone class. The result is a new
		// unmodifiable list.
		return cloneClasses.stream().filter(cloneClass -> cloneClass.size() >= 2).toList();
	}

	/**
	 * Removes all clones which reference a token element that is not present in the
	 * given map
	 */
	private static void removeClonesWithoutTokenElement(Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> uniformPathToElement) {
		for (CloneClass cloneClass : cloneClasses) {
			Set<Clone> clonesToRemove = new HashSet<>();
			for (Clone clone : cloneClass.getClones()) {
				if (!uniformPathToElement.containsKey(clone.getUniformPath())) {
					LOGGER.error(
							"Encountered clone class '{}' which contains clone '{}' for which no token element is present. Removing "
									+ "clone.",
							cloneClass::toString, clone::getLocation);
					clonesToRemove.add(clone);
				}
			}
			for (Clone clone : clonesToRemove) {
				cloneClass.remove(clone);
			}
		}
	}

	/** Loads elements for all given uniform paths. */
	private Map<String, TokenElementInfo> loadTokenElements(List<String> uniformPaths,
			Set<String> cloneUniformPaths) throws StorageException {
		// Paths that occur both in the batch and in clone classes are loaded only once.
		List<String> uniformPathsToLoad = new ArrayList<>(
				CollectionUtils.unionSet(cloneUniformPaths, uniformPaths));
		// The returned list is read by index against uniformPathsToLoad, so its order and size
		// must match that list.
		List<TokenElementInfo> elements = tokenElementCache.getTokenElementInfos(
				UniformPathCompatibilityUtil
						.convertCollection(uniformPathsToLoad));

		Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>(uniformPathsToLoad.size());
		for (int i = 0; i < uniformPathsToLoad.size(); i++) {
			String uniformPath = uniformPathsToLoad.get(i);
			TokenElementInfo element = elements.get(i);

			// Paths without an element, or with an ignored language, are left out of the map.
			// Clones that point to them are removed afterwards by removeClonesWithoutTokenElement.
			if (element == null) {
				LOGGER.error("Missing element for path '{}' which was {}", uniformPath,
						StringUtils.alternativeOnCondition(uniformPaths.contains(uniformPath),
								"contained in delta", "derived from clone classes"));
			} else if (CloneAnalysisUtils.isNonIgnoredElement(uniformPath,
					element.getLanguage(), compiledIgnoredUniformPathPatterns)) {
				uniformPathToElement.put(uniformPath, element);
			}
		}
		return uniformPathToElement;
	}

	/** Returns all uniform paths from the given clone classes. */
	public static Set<String> getCloneUniformPaths(Collection<CloneClass> cloneClasses) {
		// A set, so a file that occurs in several clone classes is listed once.
		return cloneClasses.stream().flatMap(cloneClass -> cloneClass.getClones().stream())
				.map(Clone::getUniformPath).collect(Collectors.toSet());
	}

	/** Returns all clone classes for the given paths (naive detection). */
	private Collection<CloneClass> getCloneClasses(List<String> uniformPaths) throws StorageException {
		CollectingCloneClassReporter collector = new SizeFilteringCollectingCloneClassReporter(
				cloneClassSizeLimit);
		new CloneDetector(byPathChunkIndex, byHashChunkIndex).reportClones(uniformPaths,
				collector,
				cloneLength, allowGaps);
		return collector.getCloneClasses();
	}

	/** Gets all constraints to be used before AST alignment */
	private List<ICloneClassConstraint> getPreAstAlignmentConstraints() {
		List<ICloneClassConstraint> constraints = new ArrayList<>();
		// The similarity check is only applied if gaps are not allowed.
		if (!allowGaps) {
			constraints.add(new SimilarityConstraint());
		}

		return constraints;
	}

	/**
	 * Helper class to update clone classes and unit counts using the new "unified
	 * normalization strategy".
	 */
	private class CloneClassAndUnitCountUpdater {

		/**
		 * The elements for which we need to compute the aligned clone classes and unit
		 * counts.
		 */
		private final Map<String, TokenElementInfo> uniformPathToElement;

		/** Lazy initialized. See {@link #initializeFields()} */
		private Map<String, TokenElementInfo> otherElements = null;

		/**
		 * Lazy initialized. See {@link #initializeFields()}
		 */
		private Set<Map.Entry<String, TokenElementInfo>> wiaElements = null;

		/** Initialized in constructor. See {@link #CloneClassAndUnitCountUpdater}. */
		private Collection<CloneClass> cloneClasses;

		/**
		 * Lazy initialized. See {@link #initializeFields()}
		 * 
		 * @implNote These cloneClasses are in common with {@link #cloneClasses}.
		 */
		private Collection<CloneClass> otherCloneClasses = null;

		/**
		 * Lazy initialized. See {@link #initializeFields()}
		 */
		private Set<CloneClass> wiaCloneClasses = null;

		/**
		 * The unit counts per element, lazily initialized. If computed, the result of
		 * this field must be persisted later in
		 * {@link CloneDetectionResultSynchronizer#persistDetectionResults}.
		 */
		private Map<String, Integer> uniformPathToUnitCount = null;

		/**
		 * Constructor
		 * 
		 * @param cloneClasses        the initial clone classes {@link #cloneClasses}
		 * @param uniformPathToElement the elements for which we compute the result
		 */
		private CloneClassAndUnitCountUpdater(Collection<CloneClass> cloneClasses,
				Map<String, TokenElementInfo> uniformPathToElement) {
			this.cloneClasses = cloneClasses;
			this.uniformPathToElement = uniformPathToElement;
		}

		/**
		 * The computed clone classes.
		 */
		private Collection<CloneClass> getCloneClasses() {
			return cloneClasses;
		}

		/**
		 * The unit counts per element.
		 * 
		 * @implNote Will return an empty placeholder map if no unit counts are
		 *           necessary.
		 */
		private Map<String, Integer> getUniformPathToUnitCount() {
			// The map is still null when neither alignment nor counting ran. Callers then get an
			// empty map instead of null.
			if (uniformPathToUnitCount == null) {
				return CollectionUtils.emptyMap();
			}
			return uniformPathToUnitCount;
		}

		/**
		 * Updates {@link #cloneClasses} and {@link #uniformPathToUnitCount} using the
		 * given file to element map. If gaps are not allowed, the clones are aligned;
		 * otherwise only the unit counts are computed.
		 */
		private void computeCloneClassesAndUnitCounts() throws StorageException {
			// With gaps allowed, no AST alignment is done; only unit counts for all elements are
			// computed.
			if (!allowGaps) {
				doAstAlignmentIfNeeded();
			} else {
				// without alignment only the unit counts are computed
				computeUnitCounts(uniformPathToElement.values());
			}
		}

		/**
		 * If any aligned clones are required, this method will execute the aligned
		 * detection and computations, and update the clone classes and units count
		 * accordingly.
		 */
		private void doAstAlignmentIfNeeded() throws StorageException {
			// The partition is recomputed on every call from the current cloneClasses and
			// elements.
			initializeFields();

			// Alignment replaces uniformPathToUnitCount with its own map, so the work item unit
			// counts below must be computed afterwards. Reversing the two steps would drop the
			// work item counts.
			if (hasOtherElements()) {
				CloneAstAligner.AstAlignmentResult astAlignmentResult = new CloneAstAligner(cloneLength)
						.performAlignment(otherCloneClasses, otherElements);
				otherCloneClasses = astAlignmentResult.getCloneClasses();
				uniformPathToUnitCount = astAlignmentResult.getUniformPathToUnitCount();
			}

			if (hasWiaElements()) {
				computeUnitCounts(wiaElements.stream().map(Map.Entry::getValue).toList());
			}
			// The union of two sets merges equal clone classes. If there were no other elements,
			// otherCloneClasses still holds the unaligned classes.
			cloneClasses = CollectionUtils.unionSet(wiaCloneClasses, otherCloneClasses);
		}

		/**
		 * Whether elements without work item token present.
		 */
		private boolean hasOtherElements() {
			return !otherElements.isEmpty();
		}

		/**
		 * Whether elements with work item tokens present.
		 */
		private boolean hasWiaElements() {
			return !wiaElements.isEmpty();
		}

		/**
		 * Lazy initialization of fields
		 * <ul>
		 * <li>{@link #otherElements}</li>
		 * <li>{@link #otherCloneClasses}</li>
		 * <li>{@link #wiaElements}</li>
		 * <li>{@link #wiaCloneClasses}</li>
		 * </ul>
		 */
		private void initializeFields() {
			wiaElements = uniformPathToElement.entrySet().stream()
					.filter(element -> WiaUtils.isWiaEnabledLanguage(element.getValue().getLanguage()))
					.collect(Collectors.toSet());

			// With no work item elements, everything is aligned; the fields share the original map
			// and collection.
			if (!hasWiaElements()) {
				otherElements = uniformPathToElement;
				wiaCloneClasses = CollectionUtils.emptySet();
				otherCloneClasses = cloneClasses;
			} else {
				otherElements = CollectionUtils.differenceSet(uniformPathToElement.entrySet(), wiaElements)
						.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
				Set<String> wiaUniformPaths = wiaElements.stream().map(Map.Entry::getKey)
						.collect(Collectors.toSet());
				// A class that touches any work item path goes entirely into the work item group
				// and is never aligned.
				wiaCloneClasses = cloneClasses.stream()
						.filter(clazz -> clazz.getClones().stream()
								.anyMatch(clone -> wiaUniformPaths.contains(clone.getUniformPath())))
						.collect(Collectors.toSet());
				otherCloneClasses = CollectionUtils.differenceSet(cloneClasses, wiaCloneClasses);

				// The keys are unique, so the split of elements must always add up exactly.
				CCSMAssert.isTrue(
						(uniformPathToElement.size() == wiaElements.size() + otherElements.size()),
						() -> "Element decomposition failed: %d != %d + %d".formatted(uniformPathToElement.size(),
								wiaElements.size(),
								otherElements.size()));
				// The split of clone classes depends on equals and hashCode. Classes that compare
				// equal collapse in the sets and make the counts differ. This is only logged, not
				// thrown.
				if (cloneClasses.size() != wiaCloneClasses.size() + otherCloneClasses.size()) {
					Map<Integer, List<CloneClass>> hashToCloneClass = new HashMap<>();
					cloneClasses.forEach(
							cloneClass -> hashToCloneClass
									.computeIfAbsent(cloneClass.hashCode(), key -> new ArrayList<>())
									.add(cloneClass));

					// Only hash buckets holding more than one class are reported, since those show
					// the collisions behind the mismatch.
					String detailsString = hashToCloneClass.entrySet().stream()
							.filter(entry -> entry.getValue().size() != 1)
							.map(entry -> "hash=%d count=%d cloneDetails=%s".formatted(entry.getKey(),
									entry.getValue().size(),
									entry.getValue().toString()))
							.collect(Collectors.joining("\n"));

					LOGGER.error("Clone classes decomposition failed: {} != {} + {}\n{}", cloneClasses.size(),
							wiaCloneClasses.size(),
							otherCloneClasses.size(), detailsString);
				}
			}
		}

		/**
		 * Computes the unit count for the given elements and update the
		 * {@link #uniformPathToUnitCount} map accordingly.
		 */
		private void computeUnitCounts(@NonNull Collection<TokenElementInfo> elements) {
			// The map is created only if nothing has set it yet, so counts already produced by the
			// AST alignment are kept and extended rather than discarded.
			if (uniformPathToUnitCount == null) {
				uniformPathToUnitCount = new HashMap<>();
			}

			for (TokenElementInfo element : elements) {
				List<Unit> units = FastUnifiedNormalization.getNormalizedUnits(element);
				// A count already present for the same path is overwritten.
				uniformPathToUnitCount.put(element.getUniformPath(), units.size());
			}
		}
	}

}
