package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.QueryParam;

import java.awt.Color;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The options for building a treemap.
 */
public class TreemapQueryOptions {

	/** Parameter name for the metric id that is displayed as area. */
	public static final String AREA_METRIC_PARAMETER = "area-metric";

	/** Parameter name for the metric id that is displayed as color. */
	public static final String COLOR_METRIC_PARAMETER = "color-metric";

	/** Parameter name for the color base RGB value */
	private static final String COLOR_PARAMETER = "color";

	/** Default base color in case non is specified. */
	private static final Color DEFAULT_COLOR = Color.blue;

	/** Maximum value parameter for color metric coloring. */
	private static final String MAX_VALUE_PARAMETER = "max-value-for-color";

	/** Minimum value parameter for color metric coloring. */
	private static final String MIN_VALUE_PARAMETER = "min-value-for-color";

	/** Parameter for regular expression to denote included files. */
	private static final String INCLUDED_FILES_PARAMETER = "included-files-regexes";

	private static final String INCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths have to match to be" +
			" displayed.";

	/** Parameter for regular expression to denote excluded files. */
	private static final String EXCLUDED_FILES_PARAMETER = "excluded-files-regexes";

	private static final String EXCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths may not match to be" +
			" displayed.";

	/** Default pattern string that matches everything. */
	private static final String DEFAULT_INCLUDE_PATTERN_STRING = ".*";

	private static final String COLOR_METRIC_DESCRIPTION = "The index for the metric used to determine the color of " +
			"the displayed nodes.";

	public static final String AREA_METRIC_DESCRIPTION = "The index for the metric used to determine the area of the" +
			" displayed nodes.";

	/**
	 * The index for the metric used to determine the area of the displayed nodes.
	 */
	@QueryParam(AREA_METRIC_PARAMETER)
	@Parameter(description = AREA_METRIC_DESCRIPTION)
	@DefaultValue("-1")
	public int areaMetricIndex;

	/** The index for the metric used to determine the color of the displayed nodes.. */
	@QueryParam(COLOR_METRIC_PARAMETER)
	@Parameter(description = COLOR_METRIC_DESCRIPTION)
	@DefaultValue("-1")
	public int colorMetricIndex;

	/**
	 * Min value parameter for color metric coloring.
	 */
	@QueryParam(MIN_VALUE_PARAMETER)
	@DefaultValue("-1")
	public double specifiedMinValue;

	/**
	 * Max value parameter for color metric coloring.
	 */
	@QueryParam(MAX_VALUE_PARAMETER)
	@DefaultValue("-1")
	public double specifiedMaxValue;

	/** The {@link #baseColor} as RGB value. */
	@QueryParam(COLOR_PARAMETER)
	@DefaultValue("-1")
	private int baseColorValue;

	/** Requested regular expressions to filter included files. */
	@QueryParam(INCLUDED_FILES_PARAMETER)
	@Parameter(description = INCLUDED_FILES_DESCRIPTION)
	@DefaultValue(DEFAULT_INCLUDE_PATTERN_STRING)
	private List<String> includePatternStrings;

	/** Requested regular expressions to filter out files. */
	@QueryParam(EXCLUDED_FILES_PARAMETER)
	@Parameter(description = EXCLUDED_FILES_DESCRIPTION)
	private List<String> excludePatternStrings;

	/** The partitions to consider for metric retrieval. */
	@QueryParam("partition")
	@Parameter(description = "The partitions to consider for metric retrieval")
	private Set<String> partitions;

	/** Whether all partitions should be included. */
	@QueryParam("all-partitions")
	@Parameter(description = "Whether all partitions should be included")
	@DefaultValue("true")
	private boolean allPartitions;

	/** The default value that is used for nodes whose color value is unknown */
	public Object colorMetricDefaultValue;

	/** The color all nodes are colored in if no color metric is used */
	public Color baseColor;

	/**
	 * Compiled regular expression pattern to select all included files. This is the result of preprocessing.
	 */
	public Pattern includePattern;

	/**
	 * Compiled regular expression pattern to select all excluded files. This is the result of preprocessing.
	 */
	public Pattern excludePattern;

	/**
	 * Validates the options, initializes the colors and compiles the file patterns.
	 */
	public void postProcess(MetricDirectorySchema metricDirectorySchema,
							boolean colorMetricRequired) throws InternalServerErrorException {
		// Order matters for error reporting. A non-numeric area metric is rejected first, then
		// color metric problems, then invalid regexes.
		validate(metricDirectorySchema);
		initColors(metricDirectorySchema, colorMetricRequired);
		compilePatterns();
	}

	private void initColors(MetricDirectorySchema metricDirectorySchema, boolean colorMetricRequired) {
		colorMetricDefaultValue = initColorDefault(metricDirectorySchema, colorMetricIndex, colorMetricRequired);
		baseColor = initBaseColor(metricDirectorySchema, colorMetricIndex);
	}

	private void compilePatterns() throws InternalServerErrorException {
		includePattern = compileFilePattern(includePatternStrings);
		excludePattern = compileFilePattern(excludePatternStrings);
	}

	private void validate(MetricDirectorySchema metricDirectorySchema) {
		if (areaMetricIndex == -1) {
			throw new BadRequestException("Area metric not specified");
		}
		// Only numeric metrics can drive the node area.
		if (metricDirectorySchema.getEntry(areaMetricIndex).getValueType() != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Area metric is not numeric");
		}
	}

	/**
	 * Same as postProcess. It fills colorMetricDefaultValue, baseColor and the patterns that the
	 * treemap builder reads.
	 */
	public void adjustTreemapRequestOptions(MetricDirectorySchema metricDirectorySchema,
											boolean colorMetricRequired) {
		postProcess(metricDirectorySchema, colorMetricRequired);
	}

	private Color initBaseColor(MetricDirectorySchema metricDirectorySchema, int colorMetric) {
		// Color(int) uses only the low 24 bits, so -1 alone would give white. Here -1 means no
		// color was given, and it is replaced below.
		Color baseColor = new Color(baseColorValue);
		if (baseColorValue == -1) {
			if (colorMetric != -1) {
				// With a color metric but no explicit color, the metric's default color is used.
				baseColor = MetricNames.getDefaultColor(metricDirectorySchema.getEntry(colorMetric).getName());
			} else {
				baseColor = DEFAULT_COLOR;
			}
		}
		return baseColor;
	}

	/** Initializes the default value for the color metric. */
	private static Object initColorDefault(MetricDirectorySchema metricDirectorySchema, int colorMetricIndex,
										   boolean colorMetricRequired) {
		Object colorMetricDefaultValue = null;
		// -1 is the default of the color-metric parameter and means no color metric.
		if (colorMetricIndex != -1) {
			assertColorMetricTypeSupported(metricDirectorySchema, colorMetricIndex);
			// Nodes without a value for the color metric get the default value of the metric's
			// value type.
			colorMetricDefaultValue = metricDirectorySchema.getEntry(colorMetricIndex).getValueType().getDefaultValue();
		} else if (colorMetricRequired) {
			throw new BadRequestException("Color metric required but not specified");
		}

		return colorMetricDefaultValue;
	}

	/**
	 * Compiles the given regular expression strings to a pattern (or, if it cannot be parsed, throws a
	 * {@link BadRequestException}). Returns null if no strings are given.
	 */
	private static Pattern compileFilePattern(List<String> patternStrings) {
		// Callers must handle null. Excluded regexes have no default and are usually null.
		// Included regexes default to ".*".
		if (CollectionUtils.isNullOrEmpty(patternStrings)) {
			return null;
		}

		try {
			return Pattern.compile(concatRegexesWithOr(patternStrings));
		} catch (PatternSyntaxException e) {
			throw new BadRequestException("Invalid regular expression used in parameters.", e);
		}
	}

	/** Builds an OR-pattern from the given patternStrings. */
	private static String concatRegexesWithOr(List<String> patternStrings) {
		// For example, ["a.*", "b"] becomes "(a.*)|(b)". The groups keep an alternation inside one
		// regex from binding to its neighbours.
		return "(" + String.join(")|(", patternStrings) + ")";
	}

	/**
	 * Makes sure we know how to interpret the color values of the given metric.
	 */
	private static void assertColorMetricTypeSupported(MetricDirectorySchema metricDirectorySchema,
													   int colorMetric) {
		EMetricValueType metricValueType = metricDirectorySchema.getEntry(colorMetric).getValueType();
		// Only assessment, numeric and timestamp values have a known color interpretation.
		if (!EnumSet
				.of(EMetricValueType.ASSESSMENT, EMetricValueType.NUMERIC, EMetricValueType.TIMESTAMP)
				.contains(metricValueType)) {
			throw new BadRequestException("Unsupported metric type for color metric: " + metricValueType);
		}
	}

	/**
	 * Returns the selected partitions or null if all partitions should be used
	 */
	public @Nullable Set<String> getPartitions() {
		// all-partitions defaults to true, so the partition values are ignored unless
		// all-partitions is set to false.
		if (allPartitions) {
			return null;
		}

		return partitions;
	}
}
