package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Generates findings counts for all quality indicators. The {@link FindingsCountForSingleCategoryMetric} will be
 * derived from this metric.
 */
public class FindingsCountForAllCategoriesMetric extends FindingsMetricBase {

	/** Reference to the base findings count metric representing all findings. */
	private final FindingsCountMetric referenceMetric;

	/** Constructor */
	public FindingsCountForAllCategoriesMetric(FindingsCountMetric referenceMetric, ETrafficLightColor color) {
		// The id is always the reference id plus "-by-category". The derived single-category
		// metrics find this counter set through that id.
		super(referenceMetric.getId() + "-by-category",
				"Number of Findings by Category" + MetricNames.getColorString(color, " (", ")", true),
				referenceMetric.getDescription() + " by category", color);
		this.referenceMetric = referenceMetric;
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// This is a hidden counter set keyed by category, merged across directories by union. It
		// is not shown itself; only the single-category metrics derived from it are read.
		schema.addMetric(id, schema.createMetricIndexSource(id), name, description,
				EMetricValueType.COUNTER_SET, MetricDirectorySchemaEntry.EAggregation.UNION, EMetricProperty.HIDDEN,
				EMetricProperty.ARCHITECTURE_RELEVANT);
	}

	/**
	 * Returns the derived finding count metric for a specific category.
	 *
	 * @param createHiddenMetric Indicates whether the metric needs to be registered as hidden in the schema. This
	 *                           is necessary, if the metric is only used for calculation purposes (e.g. in density
	 *                           metrics) but should not be displayed itself in the UI.
	 */
	public FindingsCountMetric createFindingsCountMetricForCategory(String categoryName, boolean createHiddenMetric) {
		// Passes this metric's own id so the single-category count reads its value from this
		// counter set. It keeps this metric's color, which the density constructors assert.
		return new FindingsCountForSingleCategoryMetric(id, referenceMetric, categoryName, createHiddenMetric, color);
	}

	/** Returns the derived finding density metric for a specific category. */
	public FindingsDensityMetric createFindingsDensityMetricForCategory(String categoryName) {
		// The count is created non-hidden but not registered here. It only supplies the numerator
		// id and color, so the caller must register the count separately.
		return new FindingsDensityForSingleCategoryMetric(createFindingsCountMetricForCategory(categoryName, false), categoryName, color);
	}

	/** Returns the derived spec item finding density metric for a specific category. */
	public SpecItemFindingsDensityMetric createSpecItemFindingsDensityMetricForCategory(String categoryName) {
		return new SpecItemFindingsDensityForSingleCategoryMetric(
				createFindingsCountMetricForCategory(categoryName, false), categoryName, color);
	}
}
