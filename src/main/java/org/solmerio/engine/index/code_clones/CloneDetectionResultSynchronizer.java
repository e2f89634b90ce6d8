package org.solmerio.engine.index.code_clones;

import com.melnevo.wia.WiaUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.assessment.TypeToComponentMapper;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processes detection results of a {@link CloneScannerBase} by writing them to
 * the respective indices.
 */
public class CloneDetectionResultSynchronizer {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Finding group for clones */
	public static final String CLONES_FINDING_GROUP = "Clones";

	/** Finding group for cross-component clones */
	public static final String CROSS_COMPONENT_CLONES_FINDING_GROUP = "Cross Component Clones";

	/** Finding group for clones of specifications */
	public static final String SPECIFICATION_CLONES_FINDING_GROUP = "Specification Clones";

	/** Maximum number of clone siblings in findings */
	private static final int MAX_CLONE_SIBLINGS = 16;

	/** Number of clone instances in this clone class */
	public static final String INSTANCES_PROPERTY = "Instances";

	/** Length of this clone class in units */
	public static final String LENGTH_PROPERTY = "Length";

	/** Gap count of this clone class */
	public static final String GAPS_PROPERTY = "Gaps";

	/** Name of the component for the clone class */
	private static final String COMPONENT_PROPERTY = "Component";

	/**
	 * findings partition for clones.
	 */
	/* package */static final String CLONE_FINDINGS_PARTITION = "clones";

	/** findings partition for cross-component clones. */
	private static final String CROSS_COMPONENT_CLONE_FINDINGS_PARTITION = "cross-component-clones";

	/** Metrics partition for the units, i.e. CURRs or similar. */
	public static final String UNITS_PARTITION = "units";

	/** Metrics partition for the number of clone units detected at an artifact */
	public static final String CLONED_UNITS_PARTITION = "cloned-units";

	/** Metrics partition like {@value #CLONED_UNITS_PARTITION} for cross component clones */
	public static final String CROSS_COMPONENT_CLONED_UNITS_PARTITION = "cross-component-cloned-units";

	/** Metrics partition like {@value #CLONED_UNITS_PARTITION} for intra component clones */
	public static final String INTRA_COMPONENT_CLONED_UNITS_PARTITION = "intra-component-cloned-units";

	/**
	 * A mapping between cross-component clones and their component. Entries are
	 * only maintained as long as this processor is being used. Thus, when
	 * persisting clone class information and when adding new values to
	 * {@link CloneClassIndex}, the set of clones considered is not the entire
	 * set of clones covered by all processors. Thus, clone class information of
	 * cross-component clones for each clone class will at times be
	 * incomplete/varying.
	 */
	private final Map<Clone, String> crossComponentCloneToComponent = Collections
			.synchronizedMap(new IdentityHashMap<>());

	/** Clone list index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneListIndex cloneListIndex;

	/** Clone class index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneClassIndex cloneClassIndex;

	/** Findings index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** Schema index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** Metrics index */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** Determines whether cross-component clones should be reported */
	public static final String REPORT_CROSS_COMPONENT_CLONES_PARAMETER = "report-cross-component-clones";
	/**
	 * Determines whether cross-component clones should be reported or not. If
	 * set to true, the cross-component clones architecture also has to be set.
	 */
	@StepParameter(value = REPORT_CROSS_COMPONENT_CLONES_PARAMETER, optional = true)
	private boolean reportCrossComponentClones = false;

	/** Name of the parameter which determines the cross-component clones architecture used */
	public static final String CROSS_COMPONENT_CLONES_ARCHITECTURE_PARAMETER = "cross-component-clones-architecture";

	/** The default architecture to use for cross component clone detection */
	public static final String DEFAULT_CROSS_COMPONENT_CLONES_ARCHITECTURE = "cross-component-clones.architecture";

	/**
	 * Determines the architecture used to report cross-component clones by
	 * mapping clones to components. Assumes a file-based mapping, i.e. every
	 * file belongs to exactly one component.
	 */
	@StepParameter(value = CROSS_COMPONENT_CLONES_ARCHITECTURE_PARAMETER, optional = true)
	private String crossComponentClonesArchitecture = DEFAULT_CROSS_COMPONENT_CLONES_ARCHITECTURE;

	/**
	 * Map of new clone info set during clone detection.
	 */
	private final Map<String, CloneClassInfo> newCloneClassValues = new HashMap<>();

	/** Getter for {@link #reportCrossComponentClones} */
	public boolean isReportCrossComponentClones() {
		return reportCrossComponentClones;
	}

	/** Getter for {@link #crossComponentClonesArchitecture} */
	public String getCrossComponentClonesArchitectureFile() {
		return crossComponentClonesArchitecture;
	}

	/**
	 * Removes the clone classes of the given files from the clone class index and
	 * returns the uniform paths of all files that are part of a clone class with
	 * one of the given files.
	 *
	 * @throws StorageException In case the update or the retrieval of the uniform paths fails.
	 */
	public List<String> getPathsOfChangedCloneClasses(List<String> inputPaths) throws StorageException {
		// getCloneLists returns one entry per input path and null where nothing is stored, so
		// nulls are filtered before flattening.
		List<String> cloneClassIds = cloneListIndex.getCloneLists(inputPaths).stream().filter(Objects::nonNull)
				.flatMap(Collection::stream).map(CloneInfo::getCloneClassId).distinct().toList();
		List<String> result = cloneClassIndex.getCloneClasses(cloneClassIds).stream().filter(Objects::nonNull)
				.flatMap(cloneClass -> cloneClass.getClones().stream()).map(CloneInfo::getUniformPath).toList();
		// The classes are read before they are removed; in the reverse order the affected paths
		// could no longer be looked up. The result is not deduplicated and may contain the input
		// paths themselves.
		cloneClassIndex.removeCloneClasses(cloneClassIds);
		return result;
	}

	/**
	 * Updates the clone indices for the given files according to the specified
	 * clone classes.
	 * 
	 * @param uniformPaths
	 *            The files for which clones have been found and need to be
	 *            updated in the indices.
	 * @param cloneClasses
	 *            The clone classes detection results.
	 * @param uniformPathToUnitCount
	 *            A map with the uniform paths as the key and the total number of
	 *            units within the respective uniform path as the corresponding
	 *            value.
	 * @param contentIndex
	 *            The {@link TokenElementIndex}
	 * @throws StorageException
	 *             if the indices could not be updated.
	 */
	public void persistDetectionResults(List<String> uniformPaths, Collection<CloneClass> cloneClasses,
			Map<String, Integer> uniformPathToUnitCount, TokenElementIndex contentIndex) throws StorageException {
		// prepare mapping from files to the clones found within them
		ListMap<String, Clone> uniformPathToIntraComponentClones = new ListMap<>();
		ListMap<String, Clone> uniformPathToCrossComponentClones = new ListMap<>();

		Optional<TypeToComponentMapper> typeToComponentMapper = createTypeToComponentMapper(cloneClasses, contentIndex);
		for (CloneClass cloneClass : cloneClasses) {
			// If no mapper is available (reporting off, or architecture missing, unparsable or not
			// file-based), every clone class counts as intra-component.
			if (typeToComponentMapper.isPresent() && isCrossComponentClone(cloneClass, typeToComponentMapper.get())) {
				cloneClass.getClones()
						.forEach(clone -> uniformPathToCrossComponentClones.add(clone.getUniformPath(), clone));
			} else {
				cloneClass.getClones()
						.forEach(clone -> uniformPathToIntraComponentClones.add(clone.getUniformPath(), clone));
			}
		}

		persistClonesAndFindings(uniformPaths, uniformPathToIntraComponentClones, uniformPathToCrossComponentClones);
		persistMetrics(uniformPaths, uniformPathToIntraComponentClones, uniformPathToCrossComponentClones,
				uniformPathToUnitCount);
	}

	/**
	 * Creates a mapper that maps clone uniform paths to components
	 *
	 * @param cloneClasses Detection results.
	 * @param contentIndex Index with architecture.
	 */
	private Optional<TypeToComponentMapper> createTypeToComponentMapper(Collection<CloneClass> cloneClasses,
			TokenElementIndex contentIndex) throws StorageException {
		if (!reportCrossComponentClones) {
			return Optional.empty();
		}
		TokenElementInfo architectureFile = contentIndex.getValue(crossComponentClonesArchitecture);
		if (architectureFile == null) {
			LogManager.getLogger().error("Architecture file for cross component clone detection not found: "
					+ crossComponentClonesArchitecture);
			return Optional.empty();
		}
		ArchitectureDefinition architectureDefinition;
		try {
			architectureDefinition = ArchitectureDefinitionReader.read(crossComponentClonesArchitecture,
					architectureFile.getText());
		} catch (SolmeRioException e) {
			LOGGER.error("Failed to parse architecture: " + e.getMessage(), e);
			return Optional.empty();
		}
		if (!architectureDefinition.isFileBased()) {
			LOGGER.error("Architecture definition for cross component clone detection is not file-based.");
			return Optional.empty();
		}
		TypeToComponentMapper typeToComponentMapper = new TypeToComponentMapper(architectureDefinition);
		// Only the paths of clones in these classes are mapped; lookups for other paths are not
		// expected.
		typeToComponentMapper.map(CloneSynchronizer.getCloneUniformPaths(cloneClasses));
		return Optional.of(typeToComponentMapper);
	}

	/**
	 * Checks whether a clone class is a cross component clone.
	 *
	 * @param cloneClass Clone class to check
	 * @param typeToComponentMapper Mapper used for mapping clones to components
	 */
	private boolean isCrossComponentClone(CloneClass cloneClass, TypeToComponentMapper typeToComponentMapper) {
		Set<String> affectedComponents = new HashSet<>();
		for (Clone clone : cloneClass.getClones()) {
			ComponentNode component = typeToComponentMapper.getMappedComponentForType(clone.getUniformPath());
			if (component == null) {
				LogManager.getLogger().error(
						"Error during cross component clone detection. File with clone not mapped to a component: "
								+ clone.getUniformPath());
				// An unmapped clone adds no component, so a class needs clones in at least two
				// distinct mapped components to count as cross-component.
				continue;
			}
			affectedComponents.add(component.getName());
			// Every mapped clone is recorded here, even when the class turns out not to be
			// cross-component. The map is keyed by instance identity, so only this exact Clone
			// object finds the entry later.
			crossComponentCloneToComponent.put(clone, component.getName());
		}
		return affectedComponents.size() > 1;
	}

	/**
	 * Adds clone list values to {@link CloneListIndex}, adds findings about the
	 * clones to {@link FindingsIndex} retrieved from {@link FindingsSchemaIndex}
	 */
	private void persistClonesAndFindings(List<String> uniformPaths,
			ListMap<String, Clone> uniformPathToIntraComponentClones,
			ListMap<String, Clone> uniformPathToCrossComponentClones) throws StorageException {
		PairList<String, ArrayList<CloneInfo>> newCloneListValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newCloneFindingValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newCrossComponentCloneFindingValues = new PairList<>();

		collectValues(uniformPaths, uniformPathToIntraComponentClones, uniformPathToCrossComponentClones,
				newCloneListValues, newCloneFindingValues, newCrossComponentCloneFindingValues);

		if (!newCloneListValues.isEmpty()) {
			cloneListIndex.setCloneLists(newCloneListValues);
		}
		// collectValues adds an entry for every path, even with an empty list, so this is empty
		// only when uniformPaths is empty. The empty lists overwrite findings left over from
		// earlier runs.
		if (!newCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(CLONE_FINDINGS_PARTITION, newCloneFindingValues,
					findingsSchemaIndex.getFindingsSchema());
		}
		// The flag can be true while the mapper is absent; then empty cross-component finding
		// lists are still written for every path.
		if (reportCrossComponentClones && !newCrossComponentCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(CROSS_COMPONENT_CLONE_FINDINGS_PARTITION, newCrossComponentCloneFindingValues,
					findingsSchemaIndex.getFindingsSchema());
		}
	}

	/**
	 * Prepares persisting the given clones and findings. Collects the data to be persisted into
	 * the provided parameters.
	 */
	private void collectValues(List<String> uniformPaths,
			ListMap<String, Clone> uniformPathToIntraComponentClones,
			ListMap<String, Clone> uniformPathToCrossComponentClones,
			PairList<String, ArrayList<CloneInfo>> newCloneListValues,
			PairList<String, ArrayList<IndexFinding>> newCloneFindingValues,
			PairList<String, ArrayList<IndexFinding>> newCrossComponentCloneFindingValues) {
		CloneConverter cloneConverter = new CloneConverter();
		for (String uniformPath : uniformPaths) {
			// The copy keeps the addAll below from touching the collection held by the map.
			List<Clone> clones = new ArrayList<>(uniformPathToIntraComponentClones.getCollectionOrEmpty(uniformPath));

			if (WiaUtils.isWorkItemPath(uniformPath)) {
				// Findings are built before cross-component clones are added, so this partition
				// gets only intra-component clones. The clone list below gets both kinds.
				newCloneFindingValues.add(uniformPath, convertToFindings(clones, SPECIFICATION_CLONES_FINDING_GROUP, ""));
			} else {
				newCloneFindingValues.add(uniformPath, convertToFindings(clones, CLONES_FINDING_GROUP, ""));
			}

			clones.addAll(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath));
			newCloneListValues.add(uniformPath, cloneConverter.convertClones(clones));
			if (reportCrossComponentClones) {
				newCrossComponentCloneFindingValues.add(uniformPath,
						convertToFindings(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath),
								CROSS_COMPONENT_CLONES_FINDING_GROUP,
								"Cross Component "));
			}
		}
	}

	/** Converts Clones to Findings */
	private ArrayList<IndexFinding> convertToFindings(List<Clone> clones, String findingGroup, String messagePrefix) {
		return new ArrayList<>(CollectionUtils.map(clones,
				clone -> convertToFinding(clone, findingGroup, messagePrefix)));
	}

	/** Converts a Clone to a Finding */
	private IndexFinding convertToFinding(Clone clone, String findingGroup, String messagePrefix) {
		// For example, "Clone with 3 instances of length 20"; with the "Cross Component " prefix
		// this becomes "Cross Component Clone with 3 instances of length 20".
		String message = messagePrefix + "Clone with " + clone.getCloneClass().size() + " instances of length "
				+ clone.getLengthInUnits();
		IndexFinding finding = new IndexFinding(findingGroup, "Redundancy", message,
				CloneWiaUtils.getWorkItemCloneLocation(clone).orElse(clone.getLocation()));

		finding.setProperty(INSTANCES_PROPERTY, clone.getCloneClass().size());
		finding.setProperty(LENGTH_PROPERTY, clone.getLengthInUnits());
		finding.setProperty(GAPS_PROPERTY, clone.gapCount());
		int siblingCount = 0;
		// The clone itself is skipped and not counted, so a class of 20 clones yields 16 sibling
		// locations and a class of 5 yields 4.
		for (Clone sibling : clone.getCloneClass().getClones()) {
			if (sibling.equals(clone)) {
				// do not create self-reference
				continue;
			}
			finding.addSiblingLocation(CloneWiaUtils.getWorkItemCloneLocation(sibling).orElse(sibling.getLocation()));
			siblingCount++;
			if (siblingCount >= MAX_CLONE_SIBLINGS) {
				break;
			}
		}
		if (findingGroup.equals(CROSS_COMPONENT_CLONES_FINDING_GROUP)) {
			// This is null if the clone's file was not mapped to a component in
			// isCrossComponentClone.
			finding.setProperty(COMPONENT_PROPERTY, crossComponentCloneToComponent.get(clone));
		}
		return finding;
	}

	/** Persists computed metrics in metric index. */
	private void persistMetrics(List<String> uniformPaths,
			ListMap<String, Clone> uniformPathToIntraComponentClones,
			ListMap<String, Clone> uniformPathToCrossComponentClones,
			Map<String, Integer> uniformPathToUnitCount) throws StorageException {
		// A path can occur in both maps, so its list here holds both kinds of clones.
		ListMap<String, Clone> uniformPathToAllClones = new ListMap<>(uniformPathToIntraComponentClones);
		uniformPathToAllClones.addAll(uniformPathToCrossComponentClones);

		// we build metrics partitions per metric instead of per path

		// Prepare metrics for units
		PairList<String, Double> unitsValues = new PairList<>();
		PairList<String, Double> allClonedUnitsValues = new PairList<>();
		PairList<String, Double> crossComponentClonedUnitsValues = new PairList<>();
		PairList<String, Double> intraComponentClonedUnitsValues = new PairList<>();

		for (String uniformPath : uniformPaths) {
			Integer unitCount = uniformPathToUnitCount.get(uniformPath);
			// A path without a unit count gets no metric at all, including its cloned-unit values.
			if (unitCount == null) {
				LOGGER.error("Missing unit count for {}. Cannot update metrics.", uniformPath);
				continue;
			}
			unitsValues.add(uniformPath, (double) unitCount);
			allClonedUnitsValues.add(uniformPath,
					(double) calculateCloneUnits(uniformPathToAllClones.getCollectionOrEmpty(uniformPath)));
			if (reportCrossComponentClones) {
				crossComponentClonedUnitsValues.add(uniformPath,
						(double) calculateCloneUnits(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath)));
				intraComponentClonedUnitsValues.add(uniformPath,
						(double) calculateCloneUnits(uniformPathToIntraComponentClones.getCollectionOrEmpty(uniformPath)));
			}
		}

		// Value lists and partition names are paired by position.
		metricsIndex.setMetricValues(Arrays.asList(unitsValues, allClonedUnitsValues),
				Arrays.asList(UNITS_PARTITION, CLONED_UNITS_PARTITION));
		if (reportCrossComponentClones) {
			metricsIndex.setMetricValues(List.of(crossComponentClonedUnitsValues),
					List.of(CROSS_COMPONENT_CLONED_UNITS_PARTITION));
			metricsIndex.setMetricValues(List.of(intraComponentClonedUnitsValues),
					List.of(INTRA_COMPONENT_CLONED_UNITS_PARTITION));
		}
	}

	/**
	 * Calculates the number of units that are part of clones.
	 *
	 * @param clones Clones to process
	 */
	private static int calculateCloneUnits(List<Clone> clones) {
		if (CollectionUtils.isNullOrEmpty(clones)) {
			return 0;
		}
		RegionSet regions = new RegionSet();
		for (Clone clone : clones) {
			// Regions are inclusive, so a clone starting at unit 10 with length 5 covers 10 to 14.
			regions.add(new Region(clone.getStartUnitIndexInElement(),
					clone.getStartUnitIndexInElement() + clone.getLengthInUnits() - 1));
		}
		return regions.getPositionCount();
	}

	/**
	 * Update the {@link CloneClassIndex} with the clone classes that were found
	 * during clone detection. Note that the method may be called only after all
	 * detection units have been processed, as each clone class contains all
	 * known clones of a part and it may not be updated on individual clones.
	 */
	public void persistCloneClasses() throws StorageException {
		// This uses the same lock as updateCloneClassValues, which may add entries while this
		// runs.
		synchronized (newCloneClassValues) {
			if (!newCloneClassValues.isEmpty()) {
				cloneClassIndex.setCloneClasses(PairList.fromMap(newCloneClassValues));
			}
		}
	}

	/**
	 * Removes clones detected for `deletedPaths`.
	 *
	 * @param deletedPaths Paths for which cloning information is to be removed.
	 */
	public void persistDeletions(List<String> deletedPaths) throws StorageException {
		// An empty list returns without touching any index.
		if (deletedPaths.isEmpty()) {
			return;
		}
		cloneListIndex.removeEntries(deletedPaths);
		findingsIndex.removeFindingsForPartitionsAndPaths(CLONE_FINDINGS_PARTITION, deletedPaths);
		metricsIndex.removeEntries(deletedPaths, UNITS_PARTITION, CLONED_UNITS_PARTITION);
		if (reportCrossComponentClones) {
			// Cross-component partitions are only cleared while reporting is enabled.
			findingsIndex.removeFindingsForPartitionsAndPaths(CROSS_COMPONENT_CLONE_FINDINGS_PARTITION, deletedPaths);
			metricsIndex.removeEntries(deletedPaths, CROSS_COMPONENT_CLONED_UNITS_PARTITION);
			metricsIndex.removeEntries(deletedPaths, INTRA_COMPONENT_CLONED_UNITS_PARTITION);
		}
	}

	/**
	 * Converts clone classes and clones to clone infos.
	 */
	private class CloneConverter {

		/** Maps {@link CloneClass} to its hash for caching across several clones */
		private final Map<CloneClass, String> cachedCloneClassIds = new IdentityHashMap<>();

		/** Creates a sorted list of clone info for the given clones */
		private ArrayList<CloneInfo> convertClones(Collection<Clone> clones) {
			ArrayList<CloneInfo> result = new ArrayList<>(clones.size());
			for (Clone clone : clones) {
				result.add(convertClone(clone));
			}
			// Sorting uses the natural order of CloneInfo, so each stored list has a defined order
			// regardless of detection order.
			Collections.sort(result);
			return result;
		}

		/** Creates a clone info for the given clone */
		private CloneInfo convertClone(Clone clone) {
			// The first clone seen from a class registers the whole class, so persistCloneClasses
			// can later write it.
			String cloneClassId = getOrCreateCloneClassId(clone.getCloneClass());
			updateCloneClassValues(clone.getCloneClass(), cloneClassId);
			return new CloneInfo(clone.getUniformPath(), clone.getLocation().getRawStartLine(),
					clone.getLocation().getRawEndLine(), clone.getLengthInUnits(), cloneClassId);
		}

		/** Returns the cached hash ID for the given clone class, computing it if needed */
		private String getOrCreateCloneClassId(CloneClass cloneClass) {
			return cachedCloneClassIds.computeIfAbsent(cloneClass, CloneConverter::computeCloneClassId);
		}

		/** Computes a hash ID from the sorted locations of the clones in the clone class */
		private static String computeCloneClassId(CloneClass cloneClass) {
			// The id depends only on each clone's path and raw start and end lines. Sorting makes
			// it independent of clone order, so the same set of locations gives the same id on
			// every run. Two classes with identical location sets share an id, and the first one
			// registered in newCloneClassValues wins.
			List<String> cloneDescriptions = new ArrayList<>();
			for (Clone clone : cloneClass.getClones()) {
				cloneDescriptions.add(clone.getUniformPath() + ":" + clone.getLocation().getRawStartLine() + ":"
						+ clone.getLocation().getRawEndLine());
			}
			cloneDescriptions.sort(Comparator.naturalOrder());
			// This converts the 64-bit hash to unsigned hex without leading zeros, e.g. 255
			// becomes "ff" and a negative hash gives 16 digits.
			return Long.toHexString(CloneChunkByPathIndex.HASH_FACTORY.hash64()
					.hash(ByteBuffer.wrap(StringUtils.stringToBytes(StringUtils.concat(cloneDescriptions))), 0));
		}

		/**
		 * Creates clone class values for a clone class, if not contained yet.
		 */
		private void updateCloneClassValues(CloneClass cloneClass, String cloneClassId) {
			synchronized (newCloneClassValues) {
				if (newCloneClassValues.containsKey(cloneClassId)) {
					// value already contained
					return;
				}
				CloneClassInfo cloneClassInfo = new CloneClassInfo();
				newCloneClassValues.put(cloneClassId, cloneClassInfo);
				// The class is put into the map before its clones are converted, because
				// convertClones calls convertClone, which calls this method again for the same
				// class id; the containsKey check then returns early. Putting the info in after
				// conversion would recurse without end. The lock is reentrant, so these nested
				// calls on one thread do not block.
				convertClones(cloneClass.getClones()).forEach(cloneClassInfo::addClone);
				cloneClassInfo.sortClones();
			}
		}

	}

}
