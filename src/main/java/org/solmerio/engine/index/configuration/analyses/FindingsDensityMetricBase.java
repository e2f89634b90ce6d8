package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base class for findings densities.
 */
public class FindingsDensityMetricBase extends FindingsMetricBase {

	/** Suffix for raw id */
	private static final String RAW_SUFFIX = "-raw";

	/** Metric value type */
	protected static final EMetricValueType METRIC_VALUE_TYPE = EMetricValueType.NUMERIC;

	/** Metric aggregation method */
	protected static final MetricDirectorySchemaEntry.EAggregation METRIC_AGGREGATION = MetricDirectorySchemaEntry.EAggregation.NONE;

	/** Raw id */
	private final String rawId;

	/** Raw name */
	private final String rawName;

	/** Raw description */
	private final String rawDescription;

	/** Base metric, i.e. the numerator of the findings density */
	protected final FindingsCountMetric baseMetric;

	/** Name of the denominator metric */
	protected final String denominatorMetricName;

	/**
	 * Factor, by which the raw findings density is normalized. Results in percent, 'per mille' of LoC, etc.
	 */
	protected final double normalizationFactor;

	/**
	 * Constructor
	 * @param baseMetric The metric used as numerator value
	 */
	public FindingsDensityMetricBase(FindingsCountMetric baseMetric, ETrafficLightColor color, String baseName, String baseDescription,
			String rawBaseDescription, String denominatorMetricName, double normalizationFactor) {
		// The id comes from the base name plus the color text joined with "-". The description
		// gets the color text with a leading space, which fits the "%s" placed directly after
		// "of".
		super(generateIdFromName(baseName + MetricNames.getColorString(color, "-", "")),
				baseName + MetricNames.getColorString(color, " (", ")", true),
				String.format(baseDescription, MetricNames.getColorString(color, " ", "")), color);
		// The numerator count must have the same color as this density, otherwise a colored
		// density would divide findings of another color.
		CCSMAssert.isTrue(baseMetric.color == color, baseName + " must have the same color as base metric");
		this.baseMetric = baseMetric;
		// The raw metric's id is always this id plus "-raw", and registerInSchema links the two
		// through it.
		this.rawId = id + RAW_SUFFIX;
		this.rawName = "Raw " + name;
		this.rawDescription = String.format(rawBaseDescription, MetricNames.getColorString(color, " ", ""));
		this.denominatorMetricName = denominatorMetricName;
		this.normalizationFactor = normalizationFactor;
	}

	/**
	 * Constructor for derived metric classes
	 * @param baseMetric The metric used as numerator value
	 */
	public FindingsDensityMetricBase(String id, String categoryName, String baseName, String description,
			String rawDescription, FindingsCountMetric baseMetric,
			ETrafficLightColor color, String denominatorMetricName, double normalizationFactor) {
		// The name includes the category. Unlike the other constructor, both descriptions are used
		// as passed, without formatting.
		super(id, baseName + " in " + categoryName + MetricNames.getColorString(color, " (", ")", true), description,
				color);
		CCSMAssert.isTrue(baseMetric.color == color, baseName + " must have the same color as base metric");
		this.rawId = id + RAW_SUFFIX;
		this.rawName = "Raw " + baseName + " in " + categoryName + MetricNames.getColorString(color, " (", ")", true);
		this.rawDescription = rawDescription;
		this.baseMetric = baseMetric;
		this.denominatorMetricName = denominatorMetricName;
		this.normalizationFactor = normalizationFactor;
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The raw metric must be added first, because the normalized metric below reads from
		// rawId. The raw value is the count divided by the denominator metric, kept hidden and not
		// aggregated.
		schema.addMetric(rawId, schema.createDivisionMetricSource(baseMetric.getId(), denominatorMetricName),
				rawName, rawDescription, METRIC_VALUE_TYPE, METRIC_AGGREGATION, EMetricProperty.HIDDEN);
		// The visible value is the raw density scaled by normalizationFactor, e.g. a raw 0.003
		// times 1,000 gives 3.
		schema.addMetric(getId(), schema.createNormalizationMetricSource(rawId, normalizationFactor),
				getName(), getDescription(), METRIC_VALUE_TYPE, METRIC_AGGREGATION);

	}

}
