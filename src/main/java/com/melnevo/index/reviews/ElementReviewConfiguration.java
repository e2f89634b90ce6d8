package com.melnevo.index.reviews;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;

/**
 * Configures the element reviews of every project: the {@link ElementReviewUploadIndex} staging the uploaded review
 * statuses and the {@link ElementReviewStatusIndex} holding them once the {@link ElementReviewChangeRetriever} (started
 * by its name on each upload, and polling now and then) applied them.
 */
public class ElementReviewConfiguration extends AnalysisConfigurationBase {

	/** Seconds between two polls of the staged uploads (uploads start the retriever at once). */
	private static final String PERIOD_SECONDS = "600";

	/** Constructor. */
	public ElementReviewConfiguration() {
		autoExpose();
	}

	/** Creates the indexes and the trigger. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ElementReviewUploadIndex.class);
		proxy.createProjectIndex(ElementReviewStatusIndex.class);
		proxy.createTrigger(new TriggerBuilder(ElementReviewChangeRetriever.class)
				.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, PERIOD_SECONDS));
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
