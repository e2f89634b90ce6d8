package org.solmerio.engine.index.configuration.model;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Base class for the configurations of analyses. A configuration registers its options, metrics and
 * findings in a {@link ConfigurationTemplate} and configures a project from the chosen values.
 */
public abstract class AnalysisConfigurationBase extends ConfigurationBase {

	/**
	 * Returns whether this configuration is always executed, whatever the profile selects.
	 */
	public boolean isCoreConfiguration() {
		return false;
	}

	/**
	 * Returns the configurations that must be executed whenever this configuration is executed.
	 */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.emptyList();
	}

	/**
	 * Registers this configuration and its analysis groups, global and quality indicator options in
	 * the given template, as far as they apply to the given languages and tools.
	 */
	public abstract void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools);

	/**
	 * Applies the quality indicator options (see
	 * {@link ConfigurationTemplate#registerQualityIndicatorOption(ConfigOptionDescriptorBase)}) for
	 * the quality indicator with the given name. Does nothing by default.
	 */
	@SuppressWarnings("unused")
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// nothing to do by default
	}
}
