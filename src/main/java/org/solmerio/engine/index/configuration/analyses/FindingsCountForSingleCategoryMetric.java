package org.solmerio.engine.index.configuration.analyses;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Metric for findings that addresses a specific quality indicator. */
public class FindingsCountForSingleCategoryMetric extends FindingsCountMetric {
	/**
	 * Category, for which the findings count is generated.
	 */
	private final String categoryName;

	/**
	 * Id of the {@link FindingsCountForAllCategoriesMetric}, from which this metric is derived
	 */
	private final String findingsCountForAllCategoriesId;

	/**
	 * Indicates whether the metric needs to be registered as hidden in the schema. This is necessary, if the metric is
	 * only used for calculation purposes (e.g. in density metrics) but should not be displayed itself in the UI.
	 */
	private final boolean createHiddenMetric;

	/**
	 * Constructor
	 */
	public FindingsCountForSingleCategoryMetric(String findingsCountForAllCategoriesId,
			FindingsCountMetric referenceMetric, String categoryName,
			boolean createHiddenMetric, ETrafficLightColor color) {
		// The id is built from the reference metric id and the category name, so red, yellow and
		// all-color counts for one category get distinct ids.
		super(generateIdFromName(referenceMetric.getId(), categoryName),
				BASE_NAME + " in " + categoryName + MetricNames.getColorString(color, " (", ")", true),
				referenceMetric.getDescription() + " in the quality indicator " + categoryName, color);
		this.findingsCountForAllCategoriesId = findingsCountForAllCategoriesId;
		this.categoryName = categoryName;
		this.createHiddenMetric = createHiddenMetric;
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema)
			throws ProjectConfigurationException {

		// The value is the size stored under categoryName in the counter set with
		// findingsCountForAllCategoriesId. That counter set must be registered under exactly this
		// id.
		IMetricSource metricSource = schema.createCounterSetValueSizeMetricSource(findingsCountForAllCategoriesId,
				new String[] { categoryName });

		// Unlike the counter set it reads from, this count is a plain number summed up the
		// directory tree.
		schema.addMetric(id, metricSource, getName(), getDescription(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				createProperties(createHiddenMetric).toArray(EMetricProperty[]::new));
	}

	/** Creates the properties for the {@link FindingsCountForSingleCategoryMetric}. */
	private static List<EMetricProperty> createProperties(boolean hidden) {
		List<EMetricProperty> properties = new ArrayList<>();
		// Always architecture relevant. HIDDEN is added only for counts that exist just to feed a
		// density.
		properties.add(EMetricProperty.ARCHITECTURE_RELEVANT);
		if (hidden) {
			properties.add(EMetricProperty.HIDDEN);
		}
		return properties;
	}
}
