/*
 * Builds the rows and cell values for a metric table over one path. collectAllSubPaths resolves
 * the path and its children through a resolution strategy, collapsing chains of single-child
 * containers into one row. It then marks content-excluded rows from the extended resource type
 * index and, at the empty root, drops architecture artifact paths. Separate helpers load a
 * threshold configuration for a project, turn the best matching threshold into an assessment,
 * build a placeholder assessment when no threshold applies, and report test-code flags per row.
 * All working state is passed in as arguments; the class holds only a logger.
 */
package com.melnevo.service.metrics.table;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.resolution_strategy.IResourceResolutionStrategy;
import org.solmerio.engine.service.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class MetricTableServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Method to collect all information about a node's child paths. This method
	 * returns a list of {@link SinglePathDescriptor}.
	 */
	public static List<SinglePathDescriptor> collectAllSubPaths(UniformPath uniformPath,
			HistoryAccessOption historyAccess, ProjectStorageSystem storageSystem) throws StorageException {
		// The root string is reused both as the root of every child descriptor and, when empty, as
		// the signal to filter architecture artifacts at the end.
		String rootPath = uniformPath.toString();
		List<SinglePathDescriptor> pathDescriptors = new ArrayList<>();

		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, storageSystem);
		// The root itself always comes first, with an empty relative path, so its uniform path is
		// exactly rootPath.
		pathDescriptors.add(new SinglePathDescriptor(rootPath, "",
				resourceResolutionStrategy.getResourceTypeForPath(uniformPath, historyAccess)));

		ContainerInfo rootInfo = resourceResolutionStrategy.getContainerInfoForPath(uniformPath, historyAccess);
		// A path without container info gets no children, so the result then holds just the root
		// descriptor.
		if (rootInfo != null) {
			collectChildPaths(rootPath, pathDescriptors, resourceResolutionStrategy, rootInfo, historyAccess);
		}

		// The flags are looked up in one batch; the loop relies on the returned list lining up
		// with uniformPaths by index, and a null entry counts as not excluded.
		List<String> uniformPaths = CollectionUtils.map(pathDescriptors, SinglePathDescriptor::getUniformPath);
		List<EnumSet<EExtendedResourceType>> additionalResourceInfos = getExtendedResourceInfos(storageSystem,
				uniformPaths, historyAccess);
		for (int i = 0; i < uniformPaths.size(); i++) {
			boolean isContentExcluded = additionalResourceInfos.get(i) != null
					&& additionalResourceInfos.get(i).contains(EExtendedResourceType.CONTENT_EXCLUDED);
			pathDescriptors.get(i).setIsContentExcluded(isContentExcluded);
		}
		// Filtering runs only after the flags are set, so the index alignment used above is not
		// disturbed by removed rows.
		if (StringUtils.isEmpty(rootPath)) {
			pathDescriptors = pathDescriptors.stream()
					.filter(pathDescriptor -> !ArchitectureMetricsUtils
							.isArchitectureArtifactPath(pathDescriptor.getUniformPath()))
					.collect(Collectors.toList());
		}

		return pathDescriptors;
	}

	/**
	 * Appends one descriptor per child of rootInfo, relative to rootPath. Children are gathered in
	 * a set first, so two children that end up with the same path and type yield a single
	 * descriptor, and their order in the result is not defined.
	 */
	private static void collectChildPaths(String rootPath, Collection<SinglePathDescriptor> pathDescriptors,
										  IResourceResolutionStrategy resourceResolutionStrategy, ContainerInfo rootInfo,
										  HistoryAccessOption historyAccessOption) throws StorageException {
		// The returned list must line up with rootInfo.getChildren() by index, with null for a
		// child that has no container info; collectPathAndResourceTypes depends on this.
		List<ContainerInfo> childInfos = resourceResolutionStrategy.getContainerInfosForPaths(
				rootInfo.getChildren().stream().map(UniformPathCompatibilityUtil::convert)
						.collect(Collectors.toList()), historyAccessOption);

		Map<String, EResourceType> pathsAndResourceTypes = collectPathAndResourceTypes(rootPath, childInfos,
				resourceResolutionStrategy, rootInfo, historyAccessOption);

		Set<SinglePathDescriptor> uniquePathDescriptors = new HashSet<>();
        // Null infos are skipped; two infos with the same uniform path would make toMap throw
        // IllegalStateException.
        Map<String, ContainerInfo> childInfoMap = childInfos.stream().filter(Objects::nonNull)
            .collect(Collectors.toMap(ContainerInfo::getUniformPath, Function.identity()));
        // Entries for a path already in the map are overwritten, so types from this call win over
        // the per-child lookups.
        pathsAndResourceTypes.putAll(resourceResolutionStrategy.getResourceChildTypesForPath(UniformPathCompatibilityUtil.convert(rootPath), false, historyAccessOption));

        for (Map.Entry<String, EResourceType> pathAndResourceType : pathsAndResourceTypes.entrySet()) {
            Optional<SinglePathDescriptor> pathDescriptor;
            ContainerInfo containerInfo = childInfoMap.get(pathAndResourceType.getKey());
            // A child keeps its own path when it is an architecture root component, has no
            // container info, or has no deeper multi-child path to jump to.
            if (ArchitectureDefinition.isArchitectureRootComponent(pathAndResourceType.getKey())
				|| containerInfo == null || containerInfo.getDeepestRelativePathWithMoreThanOneChild() == null
				|| containerInfo.getDeepestRelativePathWithMoreThanOneChild().isEmpty()) {
				pathDescriptor = buildPathDescriptor(rootPath,
						pathAndResourceType.getKey(),
						pathAndResourceType.getValue());
			} else {
				// this handles the jumping of package levels without files that only contain subpackages.

				String fullPath = containerInfo.getUniformPath() + UniformPathUtils.SEPARATOR
						+ containerInfo.getDeepestRelativePathWithMoreThanOneChild();
				// For example, a child a whose deepest relative path with more than one child is
				// b/c becomes a descriptor for a/b/c, and its type is resolved for that full path
				// instead of taken from the map.
				pathDescriptor = buildPathDescriptor(rootPath,
						fullPath,
						resourceResolutionStrategy.getResourceTypeForPath(
								UniformPathCompatibilityUtil.convert(fullPath), historyAccessOption));
			}
			pathDescriptor.ifPresent(uniquePathDescriptors::add);
		}
		pathDescriptors.addAll(uniquePathDescriptors);
	}

	/**
	 * Returns empty for an entry whose full path is an architecture root plus a bare separator and
	 * whose type is FILE; otherwise the relative path is fullPath with rootPath and the separator
	 * stripped from its front.
	 */
	private static Optional<SinglePathDescriptor> buildPathDescriptor(String rootPath, String fullPath, EResourceType resourceType) {
		boolean isDummyElementInEmptyComponent = fullPath.equals(rootPath +
																 UniformPathUtils.SEPARATOR) &&
												 rootPath.startsWith(
														 UniformPath.EType.ARCHITECTURE.getPrefix())
												 && resourceType == EResourceType.FILE;
		if (isDummyElementInEmptyComponent) {
			return Optional.empty();
		}
		return Optional.of(new SinglePathDescriptor(rootPath, StringUtils.stripPrefix(fullPath, rootPath + UniformPathUtils.SEPARATOR), resourceType));
	}

	/**
	 * Resolves types one by one only for children without container info, then adds the strategy's
	 * child types for rootPath, which replace earlier entries for the same path. childInfos.get(i)
	 * must describe childPaths.get(i).
	 */
	private static Map<String, EResourceType> collectPathAndResourceTypes(String rootPath,
			List<ContainerInfo> childInfos, IResourceResolutionStrategy resourceResolutionStrategy,
			ContainerInfo rootInfo, HistoryAccessOption historyAccessOption) throws StorageException {
		List<String> childPaths = new ArrayList<>(rootInfo.getChildren());
        Map<String, EResourceType> pathsAndResourceTypes = new HashMap<>();
		for (int i = 0; i < childPaths.size(); i++) {
			if (childInfos.get(i) == null) {
				pathsAndResourceTypes.put(childPaths.get(i),
						resourceResolutionStrategy.getResourceTypeForPath(
								UniformPathCompatibilityUtil.convert(childPaths.get(i)), historyAccessOption));
			}
		}
        pathsAndResourceTypes.putAll(resourceResolutionStrategy.getResourceChildTypesForPath(
            UniformPathCompatibilityUtil.convert(rootPath), false, historyAccessOption));
        return pathsAndResourceTypes;
	}

	/**
	 * Returns one entry per path in uniformPaths, read from the extended resource type index at
	 * the given history point; the caller treats a null entry as having no extended types.
	 */
	private static List<EnumSet<EExtendedResourceType>> getExtendedResourceInfos(ProjectStorageSystem storageSystem,
			List<String> uniformPaths, HistoryAccessOption historyAccessOption) throws StorageException {
		ExtendedResourceTypeIndex extendedResourceIndex = storageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);
		return extendedResourceIndex.getAllResourceTypes(uniformPaths);
	}

	/**
	 * Loads the metric threshold configuration with the given name from the
	 * projectStorage or globalStorage
	 *
	 * @param projectId,  ID of the project the configuration is loaded for
	 * @param projectStorage, storage to load project-specific thresholds from
	 * @param globalStorage, storage to load global thresholds from
	 * @return the threshold configuration; throws NotFoundException if it doesn't exist
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(IProjectId projectId,
			String thresholdConfigurationName, HistoryAccessOption historyAccessOption,
			ProjectStorageSystem projectStorage, GlobalStorageSystem globalStorage) throws StorageException {
		// The configuration is resolved as of the requested timestamp, or the current time when
		// none is set.
		Date date = new Date(historyAccessOption.getTimestampOrNow());
		// The project is resolved through the global index so that both its internal ID and its
		// primary public ID can be passed to the loader.
		ProjectInfo projectInfo = globalStorage.openGlobalIndex(ProjectIndex.class).resolveProject(projectId);
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName, true, projectInfo.getInternalId(),
						projectInfo.getPrimaryPublicId(), projectStorage, globalStorage, date, true);
		// A null result means no configuration of that name exists, which the caller receives as
		// NotFoundException.
		if (thresholdConfiguration != null) {
			return thresholdConfiguration;
		}
		throw new NotFoundException("Threshold Configuration '" + thresholdConfigurationName + "' doesn't exist.");
	}

	/**
	 * Constructs a MetricAssessment with the metric's default value and
	 * UNKNOWN traffic light color.
	 *
	 * @param uniformPath, path the assessment is constructed for.
	 * @param schema, MetricSchemaIndex used in the project.
	 * @param metricName, name of the metric to be represented. (Must be know to the schema).
	 * @param evaluationDate,
	 * @param metricEntry, Metric entry of the uniform path, may be null.
	 * @return a MetricAssessment with the metric's default value and
	 * UNKNOWN traffic light color, Assessment in Metrics will be
	 * dashed out in UI.
	 */
	public static MetricAssessment getDefaultMetricAssessment(String uniformPath, MetricDirectorySchema schema,
			String metricName, Date evaluationDate, @Nullable MetricDirectoryEntry metricEntry) {

		// -1 means the schema has no column for the metric; that case is rejected as
		// NotFoundException instead of being given a default.
		int valuePosition = schema.getValuePosition(metricName);
		if (valuePosition == -1) {
			throw new NotFoundException("Metric \"" + metricName + "\" not known or configured for project.");
		}

		MetricDirectorySchemaEntry entry = schema.getEntry(valuePosition);
		// The value type's default is kept unless a metric entry supplies a value below.
		Object value = entry.getValueType().getDefaultValue();
		boolean metricEntryAvailable = false;

		// files within the architecture are not mapped to files in the analysis on the melnevo side and therefore we
		// need to handle architecture files without architecture metrics in a special way.
		boolean shouldBeHiddenForArchitectureSummary = uniformPath.equals("-architecture-files-")
				&& !entry.hasProperty(EMetricProperty.ARCHITECTURE_RELEVANT);
		// For the architecture summary path with a metric not marked architecture relevant, the
		// default value is kept and metricEntryAvailable stays false, just as when metricEntry is
		// null.
		if (metricEntry != null && !shouldBeHiddenForArchitectureSummary) {
			value = metricEntry.getValueOrDefault(valuePosition, value);
			metricEntryAvailable = true;
		}

		// The threshold carries only the metric name and 0.0 for both bounds at the evaluation
		// date, next to UNKNOWN color, NA trend and a dash as text.
		return new MetricAssessment(entry, MetricValueBase.createWithRawValue(entry, value),
				ETrafficLightColor.UNKNOWN, ETrend.NA ,"-",
				new EvaluatedMetricThreshold(new MetricThreshold(metricName), evaluationDate, 0.0, 0.0),
				metricEntryAvailable);
	}

	/**
	 * Creates a MetricAssessment object from a MetricThresholdIdentifier.
	 */
	public static Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(
			String uniformPath, HistoryAccessOption historyAccessOption,
			MetricThresholdConfiguration thresholdConfiguration, String metricName,
			MetricAssessmentComputation assessmentComputation) throws StorageException {
		try {
			// Picks the threshold in the configuration that best matches the metric and path; with
			// no match there is nothing to evaluate, so empty is returned.
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(thresholdConfiguration, metricName, uniformPath);

			if (thresholdIdentifier.isEmpty()) {
				return Optional.empty();
			}

			// A StorageException from the computation is not caught here and reaches the caller.
			return assessmentComputation.computeSingleAssessment(uniformPath, thresholdIdentifier.get(),
					historyAccessOption);
		} catch (MetricThresholdConfigurationException e) {
			// Configuration and evaluation failures are logged and end in an empty result, the
			// same outcome as having no matching threshold.
			LOGGER.error("Error during search for best threshold: " + e.getMessage(), e);
		} catch (BadRequestException e) {
			LOGGER.error("Evaluation of threshold failed: " + e.getMessage(), e);
		}

		return Optional.empty();
	}

	/**
	 * Returns whether each {@link SinglePathDescriptor} represents test code or not
	 */
	public static List<Boolean> areTestCode(List<SinglePathDescriptor> pathDescriptors, ExtendedResourceTypeIndex resourceTypeIndex) throws StorageException {
		// The paths are checked in one batch, so the returned list lines up with pathDescriptors
		// by index.
		List<String> uniformPaths = pathDescriptors.stream().map(SinglePathDescriptor::getUniformPath).toList();
		return resourceTypeIndex.isTestCode(uniformPaths);
	}
}
