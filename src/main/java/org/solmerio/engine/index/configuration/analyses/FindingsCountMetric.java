package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Metric for the number of findings. */
public class FindingsCountMetric extends FindingsMetricBase {

	/** Base name for finding count metrics */
	public static final String BASE_NAME = "Number of Findings";

	/** Base description for finding count metrics */
	private static final String BASE_DESCRIPTION = "The number of %sfindings";

	/** Constructor */
	public FindingsCountMetric(ETrafficLightColor color) {
		// Id, name and description all take the color text, so each color gets its own count
		// metric. The description inserts the color text before "findings" with a trailing space.
		super(generateIdFromName(BASE_NAME, MetricNames.getColorString(color)),
				BASE_NAME + MetricNames.getColorString(color, " (", ")", true),
				String.format(BASE_DESCRIPTION, MetricNames.getColorString(color, "", " ")), color);
	}

	/** Constructor for derived metric classes */
	public FindingsCountMetric(String id, String name, String description, ETrafficLightColor color) {
		// Derived classes supply a finished id, name and description; nothing is generated here.
		super(id, name, description, color);
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Reads its value from the metric index under its own id, summed across directories.
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(),
				getDescription(), EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.ARCHITECTURE_RELEVANT);
	}

	/** Returns the findings density metric derived from this metric */
	public FindingsDensityMetric deriveDensityMetric() {
		// Derived metrics keep this metric's color, because the density constructors assert that
		// the count and the density share one color.
		return new FindingsDensityMetric(this, color);
	}

	/** Returns the spec item findings density metric derived from this metric */
	public SpecItemFindingsDensityMetric deriveSpecItemDensityMetric() {
		return new SpecItemFindingsDensityMetric(this, color);
	}

	/** Returns the findings count by category metric derived from this metric */
	public FindingsCountForAllCategoriesMetric deriveFindingsCountForAllCategoriesMetric() {
		return new FindingsCountForAllCategoriesMetric(this, color);
	}
}
