/*
 * Registers nine fixed blacklist count metrics from MetricNames (false positive, tolerated and
 * complete counts, each overall, red and yellow) in a project's code metric schema. The
 * configuration is core, so it is part of every project. Its template registration adds nothing
 * but the configuration itself.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Configures the metrics counting flagged findings (tolerated and false positive findings). These
 * are part of every project.
 */
public class FlaggedFindingsConfiguration extends AnalysisConfigurationBase {

	/** The metrics counting flagged findings. */
	private static final List<BlacklistCountMetric> BLACKLIST_COUNT_METRICS = List.of(
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT, MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_RED,
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW, MetricNames.TOLERATED_BLACKLIST_COUNT,
			MetricNames.TOLERATED_BLACKLIST_COUNT_RED, MetricNames.TOLERATED_BLACKLIST_COUNT_YELLOW,
			MetricNames.COMPLETE_BLACKLIST_COUNT, MetricNames.COMPLETE_BLACKLIST_COUNT_RED,
			MetricNames.COMPLETE_BLACKLIST_COUNT_YELLOW);

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** Registers the flagged findings counts in the code metric schema. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The code metric schema is fetched once and shared by every registration in the loop.
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		for (BlacklistCountMetric metric : BLACKLIST_COUNT_METRICS) {
			// A ProjectConfigurationException here ends the loop, so the metrics listed before the
			// failing one stay registered.
			metric.registerInSchema(schema);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The languages and tools are ignored, since these counts apply to every project.
		template.registerConfiguration(this);
	}
}
