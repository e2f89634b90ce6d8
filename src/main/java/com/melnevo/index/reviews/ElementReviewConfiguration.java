package com.melnevo.index.reviews;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Configures the element reviews of every project: the {@link ElementReviewUploadIndex} staging the uploaded review
 * statuses and the {@link ElementReviewStatusIndex} holding them once the {@link ElementReviewChangeRetriever} (a
 * privileged trigger, scheduled on each upload) applied them.
 */
public class ElementReviewConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public ElementReviewConfiguration() {
		autoExpose();
	}

	/** Creates the indexes. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ElementReviewUploadIndex.class);
		proxy.createProjectIndex(ElementReviewStatusIndex.class);
	}

	/** Every project takes review statuses. */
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
