package com.melnevo.service.audit;

import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.result.SearchHitBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds the treemap of the hits of a regular code search: files with code hits are colored (by their number of hits
 * with color gradation), the others are white.
 */
public class RegularCodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The search query. */
	private final String query;

	/** Whether the color reflects the number of hits. */
	private final boolean isColorGradationActive;

	/** The number of code hits by the uniform path of the file. */
	private final Map<String, Integer> hitCountByUniformPath = new HashMap<>();

	/** The largest number of hits in a file. */
	private double colorMetricMaxValue;

	/** The wrapper of the result, created during entry preparation. */
	private FilteredTreeMapWrapper treemapWrapper;

	/** Constructor. */
	public RegularCodeSearchTreeMapBuilder(String query, IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, int colorMetricIndex,
			Object colorMetricDefault, Color baseColor, boolean isColorGradationActive,
			List<SearchHitBase> searchHits) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(null, null, colorMetricIndex, colorMetricDefault, baseColor));
		this.query = query;
		this.isColorGradationActive = isColorGradationActive;
		for (SearchHitBase hit : searchHits) {
			if (hit.getSource().getSourceType() == ESearchTokenSourceType.CODE) {
				hitCountByUniformPath.merge(hit.getSource().getSourceName(), 1, Integer::sum);
			}
		}
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);
		int hitCount = getHitCount(entry);
		if (hitCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "Not found.", Color.WHITE);
		}
		String text = "Matches " + query + " " + hitCount + " times.";
		if (isColorGradationActive) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, text, determineColorForNumber(hitCount));
		}
		return new TreeMapNode(entry.getUniformPath(), areaMetricValue, text, builderParameters.baseColor);
	}

	/** Returns the number of hits in the entry's file. */
	private int getHitCount(MetricDirectoryEntry entry) {
		return hitCountByUniformPath.getOrDefault(
				ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath()), 0);
	}

	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		return new Pair<>(0.0, colorMetricMaxValue);
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		colorMetricMaxValue = 0;
		int overallFiles = entries.isEmpty() ? 0 : (int) entries.get(0).getDoubleValue(0);
		int affectedLoc = 0;
		int affectedFiles = 0;
		int overallHits = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			int hitCount = getHitCount(entry);
			if (hitCount > 0) {
				affectedFiles++;
				overallHits += hitCount;
				affectedPaths.add(entry.getUniformPath());
				affectedLoc += (int) entry.getDoubleValue(1);
				colorMetricMaxValue = Math.max(colorMetricMaxValue, hitCount);
			}
		}
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, null, overallFiles, affectedLoc, affectedFiles,
				overallHits);
	}

	/** Builds the treemap of the path and returns it in its wrapper. */
	public FilteredTreeMapWrapper getWrapper(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {
		TreeMapNode treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}
}
