package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.testgap.treemap.TreeMapNode;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;

/**
 * Builds a tree map where the nodes correspond to resources in the metric directory and are sized according to a metric
 * and colored according to a second metric.
 */
public class MetricTreemapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** Constructor */
	public MetricTreemapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex,
			MetricTreemapBuilderParameters parameters) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, parameters);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		// The area comes from the area metric. The label shows the color metric, falling back to
		// colorMetricDefault when the entry has no value for it.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(
						entry.getValueOrDefault(builderParameters.colorMetricIndex, builderParameters.colorMetricDefault)),
				determineColor(entry));
	}

}
