/*
 * Sets up the dependency analysis of a project. configureProject first creates the project indexes
 * the analysis reads and writes, then three OUTPUT_ISOLATED triggers for the project module, type
 * index and dependency synchronizers. isCoreConfiguration returns true, and
 * registerQualityIndicators registers this configuration without looking at the given languages or
 * tools, so the setup does not depend on what a project contains.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;

/**
 * Configures the dependency analysis of every project: the project modules, the types of the files and the
 * dependencies between the files that the {@link DependencySynchronizer} resolves from them.
 */
public class DependencyConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public DependencyConfiguration() {
		autoExpose();
	}

	/** Creates the indexes and the triggers. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The indexes are created before the triggers that use them; each of these calls passes
		// only the class.
		proxy.createProjectIndex(TypeDeltaIndex.class);
		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(UnresolvedDependenciesIndex.class);
		proxy.createProjectIndex(ProjectModuleIndex.class);
		proxy.createProjectIndex(VariableWriteDependencyIndex.class);
		proxy.createProjectIndex(ExternalDependencyIndex.class);
		proxy.createProjectIndex(TsConfigPathsIndex.class);
		proxy.createProjectIndex(AbapThirdPartyPathsIndex.class);
		proxy.createProjectIndex(SimulinkModelInfoIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		// DependencyListIndex is created twice, under two explicit names, which gives two separate
		// indexes of one class: one for the dependencies and one for the inverse dependencies.
		proxy.createProjectIndex(DependencyListIndex.class, DependencyListIndex.DEPENDENCY_INDEX_NAME);
		proxy.createProjectIndex(DependencyListIndex.class, DependencyListIndex.INVERSE_DEPENDENCY_INDEX_NAME);
		// Each synchronizer gets its own TriggerBuilder, all with OUTPUT_ISOLATED concurrency.
		proxy.createTrigger(new TriggerBuilder(ProjectModuleIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TypeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(DependencySynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Every project has dependencies. */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** Registers itself regardless of the given languages and tools. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The languages and tools are ignored, so every call registers this same configuration
		// with the template.
		template.registerConfiguration(this);
	}
}
