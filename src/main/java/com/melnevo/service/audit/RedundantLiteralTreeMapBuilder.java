package com.melnevo.service.audit;

import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.audit.RedundantLiteralService.RedundantLiteralInfo;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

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
 * Builds the treemap of the redundant literals: files containing redundant literals are colored (by their number
 * with color gradation), the others are white.
 */
public class RedundantLiteralTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The number of redundant literals by the uniform path of the files containing them. */
	private final Map<String, Integer> literalCountByUniformPath = new HashMap<>();

	/** The total number of redundant literal occurrences. */
	private final int overallOccurrences;

	/** Whether the color reflects the number of literals. */
	private final boolean isColorGradationActive;

	/** The largest number of literals in a file. */
	private double colorMetricMaxValue;

	/** The wrapper of the result, created during entry preparation. */
	private FilteredTreeMapWrapper treemapWrapper;

	/** Constructor. */
	protected RedundantLiteralTreeMapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex,
			List<RedundantLiteralInfo> redundantLiteralInfos, boolean isColorGradationActive) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(null, null, 0, 0, Color.BLUE));
		this.isColorGradationActive = isColorGradationActive;
		int occurrences = 0;
		for (RedundantLiteralInfo info : redundantLiteralInfos) {
			occurrences += info.getOccurrences();
			for (String file : info.getFiles()) {
				literalCountByUniformPath.merge(file, 1, Integer::sum);
			}
		}
		overallOccurrences = occurrences;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);
		int literalCount = getLiteralCount(entry);
		if (literalCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "No redundant literals.", Color.WHITE);
		}
		String text = literalCount + " redundant literal(s).";
		if (isColorGradationActive) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, text, determineColorForNumber(literalCount));
		}
		return new TreeMapNode(entry.getUniformPath(), areaMetricValue, text, Color.BLUE);
	}

	/** Returns the number of redundant literals in the entry's file. */
	private int getLiteralCount(MetricDirectoryEntry entry) {
		return literalCountByUniformPath.getOrDefault(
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
		ArrayList<String> affectedPaths = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			int literalCount = getLiteralCount(entry);
			if (literalCount > 0) {
				affectedFiles++;
				affectedPaths.add(entry.getUniformPath());
				affectedLoc += (int) entry.getDoubleValue(1);
				colorMetricMaxValue = Math.max(colorMetricMaxValue, literalCount);
			}
		}
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, null, overallFiles, affectedLoc, affectedFiles,
				overallOccurrences);
	}

	/** Builds the treemap of the path and returns it in its wrapper. */
	protected FilteredTreeMapWrapper getWrapper(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {
		TreeMapNode treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}
}
