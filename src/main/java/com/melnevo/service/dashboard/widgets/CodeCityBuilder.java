package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.dashboard.widgets.CodeCityNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Builds tree maps representing districts and buildings of
 * {@link CodeCityNode}s.
 */
public class CodeCityBuilder extends MetricTreemapBuilderBase<CodeCityNode> {

	/** Max number of entries for which a code city is built. */
	private static final int MAX_ENTRIES_TO_SHOW = 30000;

	/** Metric value range of the height metric. */
	private Pair<Double, Double> heightRange;

	/** Identifier of the metric that defines the height of the buildings. */
	private final int heightMetricIndex;

	/**
	 * heightRange stays null until determineValueRange runs, so createNode depends on that call
	 * having happened first.
	 */
	protected CodeCityBuilder(Pattern includePattern, Pattern excludePattern,
							  IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
							  int areaMetricIndex, int colorMetricIndex, int heightMetricIndex, Object colorMetricDefault,
							  Color baseColor) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, colorMetricIndex,
						colorMetricDefault, baseColor));
		this.heightMetricIndex = heightMetricIndex;
	}

	/**
	 * Creates a {@link CodeCityNode} for the given {@link MetricDirectoryEntry}.
	 * Normalizes height metric value so that it is in the range [0, 1].
	 */
	@Override
	protected CodeCityNode createNode(MetricDirectoryEntry entry) {
		// Long values have min subtracted and are divided by the span max - min; for example, with
		// range 10 to 50, a value of 30 gives (30 - 10) / 40 = 0.5. A span of zero leaves the
		// height at 0. Any other type must
		// be a Double, which is divided by the maximum, or checkedCast fails.
		Object heightValue = entry.getValue(heightMetricIndex);
		double height = 0;
		if (heightValue instanceof Long) {
			double range = heightRange.getSecond() - heightRange.getFirst();
			if (range > 0) {
				height = (((Long) heightValue) - heightRange.getFirst()) / range;
			}
		} else {
			height = CCSMAssert.checkedCast(heightValue, Double.class) / heightRange.getSecond();
		}
		return new CodeCityNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex), height,
				entry.getValue(builderParameters.colorMetricIndex).toString(), formatMetricValue(heightValue),
				determineColor(entry));
	}

	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		// The base class ranges are set first, then the height range is taken from the same
		// entries.
		super.determineValueRange(entries);
		heightRange = determineValueRangeFromMetric(heightMetricIndex, entries);
	}

	/**
	 * Prevents the result from becoming too large.
	 */
	@Override
	protected CodeCityNode buildTreeMapNodes(List<MetricDirectoryEntry> entries) throws StorageException, TreeMapBuilderException {
		// The limit is checked before any node exists, so 30001 entries fail while 30000 are
		// built.
		if (entries.size() > MAX_ENTRIES_TO_SHOW) {
			throw new TreeMapBuilderException("Too much data to show! Please reduce the amount of included data.");
		}
		return super.buildTreeMapNodes(entries);
	}

}
