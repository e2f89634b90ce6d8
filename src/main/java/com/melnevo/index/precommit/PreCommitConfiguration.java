package com.melnevo.index.precommit;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;

/**
 * Configures the pre-commit analysis of every project: the {@link PreCommitUploadChangeRetriever}, started by its
 * name when an upload is staged (and polling now and then), and the {@link PreCommitUploadContentUpdater}, joined by
 * the change index of the pre-commit commits.
 */
public class PreCommitConfiguration extends AnalysisConfigurationBase {

	/** Name of the change index of the pre-commit commits. */
	private static final String CHANGE_INDEX_NAME = PreCommitUtils.PRECOMMIT_REPOSITORY_IDENTIFIER + "-changes";

	/** Name of the change index in the steps. */
	private static final String STEP_CHANGE_INDEX_NAME = "single-repositorychanges";

	/** Seconds between two polls of the staged uploads (uploads start the retriever at once). */
	private static final String PERIOD_SECONDS = "600";

	/** Constructor. */
	public PreCommitConfiguration() {
		autoExpose();
	}

	/** Creates the change index and the two triggers. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(RepositoryChangeIndex.class, CHANGE_INDEX_NAME);
		proxy.createTrigger(new TriggerBuilder(PreCommitUploadChangeRetriever.class)
				.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, PERIOD_SECONDS)
				.renameIndex(STEP_CHANGE_INDEX_NAME, CHANGE_INDEX_NAME));
		proxy.createTrigger(new TriggerBuilder(PreCommitUploadContentUpdater.class)
				.renameIndex(STEP_CHANGE_INDEX_NAME, CHANGE_INDEX_NAME));
	}

	/** Every project takes pre-commit uploads. */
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
