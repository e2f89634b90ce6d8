/*
 * Builds a project's core metric schema: change metrics, plus findings counts, per-category
 * counter sets and densities, each in an all, red and yellow variant. configureProject registers
 * the project-wide metrics in the code metric schema. registerQualityIndicators offers six boolean
 * options to the template. applyQualityIndicatorOptions later reads those options for one quality
 * indicator and adds count and density metrics for that indicator, taking their values from the
 * by-category counter sets.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Configures core metrics, that are not part of a specific analysis configuration. */
public class CoreMetricConfiguration extends AnalysisConfigurationBase {

	/** Findings Display name and description */
	@ConfigExposed(name = "Number of Findings", description = "Enables metric for the number of findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountMetric = false;
	/**
	 * A density option also forces a count metric of the same color for the indicator, which is
	 * registered hidden when its own count option is off.
	 */
	@ConfigExposed(name = "Findings Density", description = "Enables metric for the findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityMetric = false;
	@ConfigExposed(name = "Number of Findings (Red)", description = "Enables metric for the number of red findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountRedMetric = false;
	@ConfigExposed(name = "Findings Density (Red)", description = "Enables metric for the red findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityRedMetric = false;
	@ConfigExposed(name = "Number of Findings (Yellow)", description = "Enables metric for the number of yellow findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountYellowMetric = false;
	@ConfigExposed(name = "Findings Density (Yellow)", description = "Enables metric for the yellow findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityYellowMetric = false;

	/** Constructor */
	public CoreMetricConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Arrays.asList(StructuringConfiguration.class);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both steps write into the same code metric schema object taken from the proxy.
		createChangeMetrics(proxy.getCodeMetricSchema());
		createFindingsMetrics(proxy.getCodeMetricSchema());
	}

	/** Creates metrics that describe changes to the resources */
	private static void createChangeMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// MAX aggregation makes a directory report the latest timestamp among its resources, while
		// change-count sums individual changes and is marked quality neutral.
		schema.addMetric("last-changed", schema.createMetricIndexSource("last-changed"),
				"Last Change Date", "Last Change Date", EMetricValueType.TIMESTAMP,
				MetricDirectorySchemaEntry.EAggregation.MAX);
		schema.addMetric("change-count", schema.createMetricIndexSource("change-count"),
				"Change Count", "The number of individual file changes", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.QUALITY_NEUTRAL);
	}

	/** Creates findings metrics. */
	private static void createFindingsMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Registers the plain counts, then the hidden by-category counter sets, then the
		// densities, which divide a count metric id by the "loc" metric.
		addFindingsCounts(schema);
		addFindingsSummaries(schema);
		addFindingsDensities(schema);
	}

	/** Adds findings counts to the schema. */
	private static void addFindingsCounts(MetricSchemaProxy schema) throws ProjectConfigurationException {
		MetricNames.FINDINGS_COUNT.registerInSchema(schema);
		MetricNames.FINDINGS_COUNT_RED.registerInSchema(schema);
		MetricNames.FINDINGS_COUNT_YELLOW.registerInSchema(schema);

	}

	/** Adds findings summaries to the schema. */
	private static void addFindingsSummaries(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Each by-category metric is a hidden COUNTER_SET merged by UNION; per-indicator count
		// metrics read the size of one category's entry from it by its id.
		MetricNames.FINDINGS_COUNT_BY_CATEGORY.registerInSchema(schema);
		MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED.registerInSchema(schema);
		MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW.registerInSchema(schema);
	}

	/** Adds findings densities to the schema */
	private static void addFindingsDensities(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Each density registers two metrics: a hidden raw ratio with id suffix "-raw", and that
		// ratio normalized by 1000 under the visible id.
		MetricNames.FINDINGS_DENSITY.registerInSchema(schema);
		MetricNames.FINDINGS_DENSITY_RED.registerInSchema(schema);
		MetricNames.FINDINGS_DENSITY_YELLOW.registerInSchema(schema);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The strings must stay in sync with the field names declared above, since options are
		// looked up by field name.
		template.registerConfiguration(this);
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountMetric"));
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountRedMetric"));
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountYellowMetric"));
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityMetric"));
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityRedMetric"));
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityYellowMetric"));
	}

	/** {@inheritDoc} */
	@Override
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// Counts are added before densities; a density's numerator is the count metric id
		// registered by the first call.
		addFindingsCountMetricsForQualityIndicator(qualityIndicatorName, schema);
		addFindingsDensityMetricsForCategory(qualityIndicatorName, schema);
	}

	/**
	 * Adds findings count metrics to schema depending on the active options from
	 * findings counts (for all) categories in the given category.
	 */
	private void addFindingsCountMetricsForQualityIndicator(String qualityIndicatorName, MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// A count metric is needed whenever either option of a color is on, because the density
		// divides by it. Example: count option false and density option true passes
		// displayFindingsCount false. That becomes createHiddenMetric true, so the count exists
		// only as a hidden numerator.
		if (qualityIndicatorFindingsCountMetric || qualityIndicatorFindingsDensityMetric) {
			addFindingsCountByCategoryToSchema(MetricNames.FINDINGS_COUNT_BY_CATEGORY, schema, qualityIndicatorName,
					qualityIndicatorFindingsCountMetric);
		}
		// The red options follow the same rule, reading the red counter set.
		if (qualityIndicatorFindingsCountRedMetric || qualityIndicatorFindingsDensityRedMetric) {
			addFindingsCountByCategoryToSchema(MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED, schema, qualityIndicatorName,
					qualityIndicatorFindingsCountRedMetric);
		}
		// The yellow options follow the same rule, reading the yellow counter set.
		if (qualityIndicatorFindingsCountYellowMetric || qualityIndicatorFindingsDensityYellowMetric) {
			addFindingsCountByCategoryToSchema(MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW, schema,
					qualityIndicatorName, qualityIndicatorFindingsCountYellowMetric);
		}
	}

	/** Adds a single findings count metric to the schema. */
	private static void addFindingsCountByCategoryToSchema(
			FindingsCountForAllCategoriesMetric findingsCountForAllCategoriesMetric, MetricSchemaProxy schema,
			String category, boolean displayFindingsCount) throws ProjectConfigurationException {
		// The display flag is inverted into the hidden flag: a displayed count is not hidden, and
		// a count needed only for a density is.
		findingsCountForAllCategoriesMetric.createFindingsCountMetricForCategory(category, !displayFindingsCount)
				.registerInSchema(schema);
	}

	/**
	 * Adds findings density metrics to schema depending on the active options
	 * from findings counts for all categories in the given category.
	 */
	private void addFindingsDensityMetricsForCategory(String category, MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// Checks only the density option; the matching count was already ensured in
		// addFindingsCountMetricsForQualityIndicator.
		if (qualityIndicatorFindingsDensityMetric) {
			addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY, schema);
		}
		if (qualityIndicatorFindingsDensityRedMetric) {
			addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED, schema);
		}
		if (qualityIndicatorFindingsDensityYellowMetric) {
			addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW, schema);
		}
	}

	/** Adds a single findings density metric to the schema. */
	private static void addFindingsDensityMetricForCategory(String category,
			FindingsCountForAllCategoriesMetric findingsCountByCategoryMetric, MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// The density wraps a new count object for the same category whose id equals the one
		// registered earlier, both built from the reference id and category name. Only the
		// density's raw and normalized metrics are added here, not that count again.
		findingsCountByCategoryMetric.createFindingsDensityMetricForCategory(category).registerInSchema(schema);
	}
}
