package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/** An abstract implementation of {@link IAnalysisContributor} offering some config & decider helper methods. */
public abstract class AnalysisContributorBase implements IAnalysisContributor {

	/** Global storage system used by the created configurations */
	protected GlobalStorageSystem globalStorageSystem;

	/** The registered configuration factories, each with a decider whether it should be included in a template */
	private final PairList<IFactory<AnalysisConfigurationBase, ProjectConfigurationException>, IConfigurationDecider> configurations = new PairList<>();

	/**
	 * Register the contributor that is always included, should be used in the constructor of the implementing
	 * contributor.
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory) {
		// This decider ignores both languages and tools, so the configuration is always added to
		// templates.
		registerContributor(contributorFactory, (languages, tools) -> true);
	}

	/**
	 * Register the contributor that should be included if the selected analysis tools contain the specified tool,
	 * should be used in the constructor of the implementing contributor.
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			EAnalysisTool tool) {
		registerContributor(contributorFactory, (languages, tools) -> tools.contains(tool));
	}

	/**
	 * Register the contributor that should be included if any of the given languages is activated, should be used in
	 * the constructor of the implementing contributor.
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			ELanguage... languages) {
		// At least one given language must be among the template languages. If no languages are
		// passed, the configuration is never included.
		registerContributor(contributorFactory,
				(templateLanguages, tools) -> !CollectionUtils.intersectionSet(templateLanguages, CollectionUtils.asHashSet(languages)).isEmpty());
	}

	/**
	 * Register the contributor that should be included if any code language is configured, should be used in the
	 * constructor of the implementing contributor.
	 */
	protected void registerCodeOnlyContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory) {
		registerContributor(contributorFactory, (languages, tools) -> IndexBasedAnalysisConstants.containsCodeLanguage(languages));
	}

	/** {@inheritDoc} */
	@Override
	public List<AnalysisConfigurationBase> createAllConfigurations(GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		this.globalStorageSystem = globalStorageSystem;
		List<AnalysisConfigurationBase> createdConfigurations = new ArrayList<>();
		// Deciders are ignored here, so every registered configuration is created.
		for (Pair<IFactory<AnalysisConfigurationBase, ProjectConfigurationException>, IConfigurationDecider> configuration : configurations) {
			createdConfigurations.add(configuration.getFirst().create());
		}
		return createdConfigurations;
	}

	private void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			IConfigurationDecider decider) {
		configurations.add(contributorFactory, decider);
	}

	@Override
	public void contributeToTemplate(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools, GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
		for (int i = 0; i < configurations.size(); i++) {
			IConfigurationDecider decider = configurations.getSecond(i);
			if (decider.shouldBeIncluded(languages, tools)) {
				// This is assigned before create() so that factories reading the protected field
				// see the storage system of this call.
				this.globalStorageSystem = storageSystem;
				// A new configuration instance is created on every call.
				AnalysisConfigurationBase configuration = configurations.getFirst(i).create();
				configuration.registerQualityIndicators(template, languages, tools);
			}
		}
	}
}
