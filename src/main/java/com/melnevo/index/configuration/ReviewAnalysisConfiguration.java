package com.melnevo.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Configures the support for code review findings, i.e. findings that reviewers add to code. The
 * setting is a global option of the analysis profile and is stored in the project's meta index.
 */
public class ReviewAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Key of the setting in the project's meta index. */
	private static final String CODE_REVIEW_FINDINGS_KEY = "code-review-findings-enabled";

	/** Whether code review findings are enabled. */
	@ConfigExposed(name = "Code review findings", description = "Enables findings that reviewers add to the code.", visibility = EConfigVisibility.ADVANCED)
	private boolean codeReviewFindingsEnabled = false;

	/** Constructor. */
	public ReviewAnalysisConfiguration() {
		autoExpose();
	}

	/** Stores the setting in the project's meta index. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.addMetaIndexStringValue(CODE_REVIEW_FINDINGS_KEY, Boolean.toString(codeReviewFindingsEnabled));
	}

	/** Registers the setting as global option. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		template.registerGlobalOption(getOptionForField("codeReviewFindingsEnabled"));
	}

	/** Returns whether code review findings are enabled in the project of the given meta index. */
	public static boolean isCodeReviewFindingSupportEnabled(MetaIndex projectMetaIndex) throws StorageException {
		return Boolean.parseBoolean(projectMetaIndex.getStringValue(CODE_REVIEW_FINDINGS_KEY));
	}
}
