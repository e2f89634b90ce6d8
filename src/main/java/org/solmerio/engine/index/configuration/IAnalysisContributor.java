package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Contributes analysis configurations. Contributors are registered in the {@link ConfigRegistry}.
 */
@IndexSubclasses
public interface IAnalysisContributor {

	/** Creates all configurations of this contributor. */
	List<AnalysisConfigurationBase> createAllConfigurations(GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException;

	/**
	 * Adds the configurations that apply to the given languages and tools to the template.
	 */
	void contributeToTemplate(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools,
			GlobalStorageSystem storageSystem) throws ProjectConfigurationException;
}
