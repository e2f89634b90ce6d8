package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Values of this class contain all parameters that affect the tree map
 * generation.
 *
 */
public class MetricTreemapBuilderParameters {

	/**
	 * Index of the color metric.
	 */
	public final int colorMetricIndex;

	/**
	 * Default value for color metric.
	 */
	public final Object colorMetricDefault;

	/**
	 * If a file matches this pattern, it will not be shown in the treemap.
	 */
	public final @Nullable Pattern excludePattern;

	/**
	 * If set, a file must match this pattern to be shown.
	 */
	public final @Nullable Pattern includePattern;

	/**
	 * Default value for custom minimum and maximum value.
	 */
	public static final int DEFAULT_VALUE_LIMIT = -1;

	/**
	 * Custom minimum value, or DEFAULT_VALUE_LIMIT if no custom value has been
	 * entered.
	 */
	private double customMinValue = DEFAULT_VALUE_LIMIT;

	/**
	 * Custom maximum value, or DEFAULT_VALUE_LIMIT if no custom value has been
	 * entered.
	 */
	private double customMaxValue = DEFAULT_VALUE_LIMIT;

	/**
	 * This base color is colorized dependent on the colored-metric value.
	 */
	public final Color baseColor;

	/**
	 * Constructor.
	 */
	public MetricTreemapBuilderParameters(@Nullable Pattern includePattern, @Nullable Pattern excludePattern, int colorMetricIndex, Object colorMetricDefault,
			Color baseColor, double customMinValue, double customMaxValue) {
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.colorMetricIndex = colorMetricIndex;
		this.colorMetricDefault = colorMetricDefault;
		this.baseColor = baseColor;
		this.customMinValue = customMinValue;
		this.customMaxValue = customMaxValue;
	}

	/**
	 * Simplified constructor.
	 */
	public MetricTreemapBuilderParameters(Pattern includePattern, Pattern excludePattern, int colorMetricIndex,
			Object colorMetricDefault, Color baseColor) {
		// Both limits unset, so the value range comes from the data.
		this(includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor, DEFAULT_VALUE_LIMIT,
				DEFAULT_VALUE_LIMIT);
	}

	/**
	 * Returns whether the minimum value has a valid value or has the default
	 * value.
	 */
	public boolean customMinimumValueDiffersFromDefault() {
		// -1 is the marker for "not set", so -1 itself can never be used as a custom limit.
		return customMinValue != DEFAULT_VALUE_LIMIT;
	}

	/**
	 * Returns whether the maximum value has a valid value or has the default
	 * value.
	 */
	public boolean customMaximumValueDiffersFromDefault() {
		return customMaxValue != DEFAULT_VALUE_LIMIT;
	}

	/**
	 * Returns the minimum value. If the minimum value has not been modified,the
	 * default value is returned.
	 */
	public double getCustomMinValue() {
		// Returns -1 when unset; callers check customMinimumValueDiffersFromDefault first.
		return customMinValue;
	}

	/**
	 * Returns the maximum value. If the maximum value has not been modified,
	 * the default value is returned.
	 */
	public double getCustomMaxValue() {
		return customMaxValue;
	}
}
