package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Tree map builder that visualizes if and how many findings are associated with the resource represented by the node.
 */
public class FindingsTreeMapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/** Findings that will be added to the tree map nodes */
	private final List<TrackedFinding> findings;

	/** Mappings from metric file to architecture directory */
	private final MetricsToArchitectureMetricsMappingIndex mappingIndex;

	/** For the files that have findings, find out how many findings they have and save this in a hashmap */
	private final Map<String, Integer> pathsWithFindingCount = new HashMap<>();

	/** Constructor */
	public FindingsTreeMapBuilder(List<TrackedFinding> findings, IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, Color baseColor,
			MetricsToArchitectureMetricsMappingIndex mappingIndex) {
		super(null, null, historyAccessOption, metricRetrievalStrategy, areaMetricIndex, null, baseColor, -1d, -1d);
		this.findings = findings;
		this.mappingIndex = mappingIndex;
	}

	/**
	 * Calculates the findings count for the given directories. The findings are manually assigned to other (metric)
	 * directories if this is needed because of missing metrics for a file in the metric storage.
	 */
	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {
		// Only architecture paths get a mapping. For any other prefix the map stays empty and each
		// finding is counted under its own path.
		Map<String, String> alreadyFoundUniformPathMap = new HashMap<>();
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			alreadyFoundUniformPathMap = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex, pathPrefix);
		}

		for (TrackedFinding finding : findings) {
			String uniformPath = finding.getLocation().getUniformPath();
			if (alreadyFoundUniformPathMap.containsKey(uniformPath)) {
				// Counts the finding under the mapped metric path, because its own file may have
				// no metrics stored.
				uniformPath = alreadyFoundUniformPathMap.get(finding.getLocation().getUniformPath());
			}

			// The counts live in a field that is never cleared, so a second call adds to the
			// counts of the first.
			Integer pathCount = pathsWithFindingCount.get(uniformPath);

			if (pathCount == null) {
				pathCount = 0;
			}
			pathCount++;
			pathsWithFindingCount.put(uniformPath, pathCount);
		}

		return pathsWithFindingCount;
	}

	@Override
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex,
			List<MetricDirectoryEntry> entries) {
		// Also reached when calculateValues has not run yet. The range is then 0 to 0.
		if (pathsWithFindingCount.isEmpty()) {
			return Pair.createPair(0.0, 0.0);
		}

		Double min = null;
		Double max = null;

		for (MetricDirectoryEntry entry : entries) {
			// Entries without findings count as 0. For example, counts {a: 3} over entries a and b
			// give the range 0 to 3. With no entries, both bounds stay null.
			Integer findingCount = pathsWithFindingCount.getOrDefault(entry.getUniformPath(), 0);

			if (min == null || findingCount < min) {
				min = (double) findingCount;
			}

			if (max == null || findingCount > max) {
				max = (double) findingCount;
			}
		}

		return Pair.createPair(min, max);
	}

}
