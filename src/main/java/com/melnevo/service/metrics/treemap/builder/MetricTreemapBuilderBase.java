package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for build tree/treemap based on metrics and thresholds. Handles
 * color node metric attributes. This class is suited for entries identified by
 * {@link IMetricRetrievalStrategy}
 * 
 */
public abstract class MetricTreemapBuilderBase<T extends TreeMapNode> extends TreemapBuilderBase<T> {

	/**
	 * This class' parameters.
	 */
	protected MetricTreemapBuilderParameters builderParameters;

	/**
	 * The value range for the color metric.
	 */
	private Pair<Double, Double> colorMetricValueRange;

	/**
	 * Sole constructor.
	 */
	protected MetricTreemapBuilderBase(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex);

		this.builderParameters = parameters;
	}

	/** {@inheritDoc} */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		// buildTreeMap calls this before any node is built, and determineColorForNumber reads the
		// range stored here, so it must be set before colors are computed.
		colorMetricValueRange = determineValueRangeForColorMetric(entries);
	}

	/** Determines the color metric's minimum and maximum values. */
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries)
			throws TreeMapBuilderException {
		// If we are given a minimum and maximum value, we use these values without looking at the data set.
		if (builderParameters.customMinimumValueDiffersFromDefault() && builderParameters
				.customMaximumValueDiffersFromDefault()) {
			// With both custom bounds set, the entries are never scanned; a minimum above the
			// maximum is still rejected.
			Pair<Double, Double> valueRange = new Pair<>(builderParameters.getCustomMinValue(),
					builderParameters.getCustomMaxValue());
			assertValueRangeValid(valueRange);
			return valueRange;
		}

		// With at most one custom bound, the range comes from the leaf values, and a given bound
		// then replaces its side.
		Pair<Double, Double> valueRange = determineValueRangeFromMetric(builderParameters.colorMetricIndex, entries);

		// If only one of the minimum and maximum value is given, the other is determined from the data folder.
		if (builderParameters.customMinimumValueDiffersFromDefault()) {
			valueRange.setFirst(builderParameters.getCustomMinValue());
		}
		if (builderParameters.customMaximumValueDiffersFromDefault()) {
			valueRange.setSecond(builderParameters.getCustomMaxValue());
		}

		// Equal bounds would give a zero-width range. Example: every leaf is 5, so the range
		// becomes [0, 5] and a leaf of 5 maps to relative value 1.
		if (valueRange.getFirst().equals(valueRange.getSecond())) {
			// If minimum and maximum coincide, the scale starts at zero.
			valueRange.setFirst((double) 0);
		}

		assertValueRangeValid(valueRange);
		return valueRange;
	}

	/** Determines the minimum and maximum value of a given {@link IMetricRetrievalStrategy} metric. */
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex, List<MetricDirectoryEntry> entries) {
		// The maximum starts at 0, so it never drops below 0 even if every leaf is negative.
		double minimumValue = Double.MAX_VALUE;
		double maximumValue = 0;
		for (MetricDirectoryEntry entry : entries) {
			// A missing value counts as 0.0.
			Object value = entry.getValueOrDefault(metricIndex, 0.0);
			if (!(value instanceof Number)) {
				// The scan stops at the first non-numeric value, such as an assessment, and keeps
				// only the values seen before it.
				break;
			}

			double doubleValue = ((Number) value).doubleValue();

			// Only leaves count, so aggregated directory values do not stretch the scale.
			if (!entry.hasChildren()) {
				if (doubleValue > maximumValue) {
					maximumValue = doubleValue;
				}

				if (doubleValue < minimumValue) {
					minimumValue = doubleValue;
				}
			}
		}

		// Without any leaf entry both start values survive, and the range is reported as [0, 0].
		if (minimumValue == Double.MAX_VALUE && maximumValue == 0) {
			return new Pair<>((double) 0, (double) 0);
		}

		return new Pair<>(minimumValue, maximumValue);
	}

	/** Checks that the value range is valid, i.e., that the lower value is <= than the upper value. */
	private static void assertValueRangeValid(Pair<Double, Double> valueRange) throws TreeMapBuilderException {
		Double minValue = valueRange.getFirst();
		Double maxValue = valueRange.getSecond();

		CCSMAssert.isNotNull(minValue);
		CCSMAssert.isNotNull(maxValue);

		// Equal bounds are allowed; only a minimum above the maximum fails.
		if (minValue > maxValue) {
			throw new TreeMapBuilderException(
					String.format("The minimum value (%s) must be less than the maximum value (%s)", minValue, maxValue));
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Removes all entries that do not match the given include/exclude patterns.
	 */
	@Override
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		// Without patterns the given list instance is returned unchanged.
		if (builderParameters.includePattern == null && builderParameters.excludePattern == null) {
			return entries;
		}

		return filterByIncludeExcludePattern(entries, rootPath);

	}

	/**
	 * Filters the list of entries using the include/exclude pattern. Entries not matching the patterns are removed,
	 * but ancestors of included entries are kept.
	 *
	 * @param rootPath
	 *            Our entries list may contain the root as well. The root can never be excluded, so if we encounter it
	 *            in the entries list, it will always be added to the list of included entries. The root path is found
	 *            via this parameter.
	 */
	private List<MetricDirectoryEntry> filterByIncludeExcludePattern(List<MetricDirectoryEntry> entries,
			String rootPath) {
		Map<String, MetricDirectoryEntry> excludedEntries = new HashMap<>();
		Map<String, MetricDirectoryEntry> includedEntries = new HashMap<>();

		for (MetricDirectoryEntry metricDirectoryEntry : entries) {
			String uniformPath = metricDirectoryEntry.getUniformPath();
			// the root node is always included without checking the patterns
			if (uniformPath.equals(rootPath) || StringUtils.isEmpty(uniformPath) || isIncluded(uniformPath)) {
				includedEntries.put(uniformPath, metricDirectoryEntry);
				// Only ancestors that appeared earlier in the list and were excluded are restored
				// here. An ancestor that comes later goes through the pattern check on its own.
				includeParentIfNeeded(excludedEntries, includedEntries, uniformPath);
			} else {
				excludedEntries.put(uniformPath, metricDirectoryEntry);
			}
		}
		// HashMap values carry no order; buildTreeMap sorts the entries afterwards.
		return new ArrayList<>(includedEntries.values());
	}

	/**
	 * Checks whether the given path matches the given include/exclude pattern.
	 */
	private boolean isIncluded(String uniformPath) {
		// The exclude pattern wins over the include pattern. Both must match the whole path.
		if (builderParameters.excludePattern != null && builderParameters.excludePattern.matcher(uniformPath)
				.matches()) {
			return false;
		}
		return builderParameters.includePattern == null || builderParameters.includePattern.matcher(uniformPath)
				.matches();
	}

	/**
	 * If an entry has been included, its ancestors must also be included.
	 */
	private static void includeParentIfNeeded(Map<String, MetricDirectoryEntry> excludedEntries,
			Map<String, MetricDirectoryEntry> includedEntries, String uniformPath) {
		// Builds every prefix. Example: "a/b/c" yields "a", "a/b", "a/b/c"; the last is already
		// included and is skipped.
		String[] paths = UniformPathUtils.splitPath(uniformPath);
		List<String> parentPaths = new ArrayList<>(paths.length);
		for (String path : paths) {
			parentPaths.add(path);

			String parentPath = StringUtils.concat(parentPaths, UniformPathUtils.SEPARATOR);
			if (!includedEntries.containsKey(parentPath) && excludedEntries.containsKey(parentPath)) {
				includedEntries.put(parentPath, excludedEntries.get(parentPath));
			}
		}
	}

	/** Determines the color of the given node. */
	protected Color determineColor(MetricDirectoryEntry entry) {
		// Directories get a null color, so only leaves are tinted.
		if (entry.hasChildren()) {
			// Directory: no color.
			return null;
		}

		// A negative index means no color metric, and every leaf gets the plain base color.
		if (builderParameters.colorMetricIndex < 0) {
			// Leaf: without colored-metric
			return builderParameters.baseColor;
		}

		// Leaf: with colored metric
		Object value = entry
				.getValueOrDefault(builderParameters.colorMetricIndex, builderParameters.colorMetricDefault);
		if (value instanceof Assessment) {
			return determineColorForAssessment((Assessment) value,
					metricDirectorySchema.getEntry(builderParameters.colorMetricIndex));
		}
		if (value instanceof Number) {
			return determineColorForNumber((Number) value);
		}

		// Only assessments and numbers can be colored; any other value type ends here.
		throw new AssertionError("Should not happen as we checked metric type before.");
	}

	/** Determines the color for the given assessment. */
	private static Color determineColorForAssessment(Assessment assessment, MetricDirectorySchemaEntry entry) {
		ETrafficLightColor color = assessment.getDominantColor();
		// An assessment without a dominant color is shown gray.
		if (color == null) {
			return Color.GRAY;
		}
		// An empty assessment is gray if the metric marks empty as neutral, otherwise it counts as
		// green.
		if (assessment.getSize() == 0) {
			if (entry.hasProperty(EMetricProperty.EMPTY_ASSESSMENT_IS_NEUTRAL)) {
				return Color.GRAY;
			}
			color = ETrafficLightColor.GREEN;
		}
		return AssessmentUtils.getColor(color);
	}

	/**
	 * Determines a color for a numeric value based on the color metric value range.
	 */
	protected Color determineColorForNumber(Number value) {
		// Example: range [10, 30] and value 20 give relative value 0.5. Values outside the range
		// are clamped to 0 or 1. A zero-width range always gives 0.
		double range = colorMetricValueRange.getSecond() - colorMetricValueRange.getFirst();
		double relativeValue = 0;
		if (range > 0) {
			// compute relative value
			relativeValue = (value.doubleValue() - colorMetricValueRange.getFirst()) / range;

			// constrain value to [0,1]
			relativeValue = MathUtils.constrainValue(relativeValue, 0, 1);
		}

		// relativeValue is the blend weight between the base color and white.
		return ColorUtils.blend(relativeValue, builderParameters.baseColor, Color.WHITE);
	}

	/**
	 * Takes care about the formatting of the colored metric in an internally consistent way.
	 */
	protected static String formatMetricValue(Object value) {
		return value.toString();
	}
}
