package com.melnevo.index.metrics;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;

/**
 * Configures the steps that fill the change metrics and the findings metrics of the code metric schema of every
 * project.
 */
public class MetricsUpdateConfiguration extends AnalysisConfigurationBase {

	/** Creates the triggers of the {@link ChangeMetricsUpdater} and the {@link FindingsMetricsUpdater}. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(ChangeMetricsUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP));
		proxy.createTrigger(new TriggerBuilder(FindingsMetricsUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP));
	}

	/** These metrics are part of every project's schema. */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** Registers itself regardless of the given languages and tools. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}
}
