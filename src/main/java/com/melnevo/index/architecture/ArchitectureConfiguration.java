package com.melnevo.index.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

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
 * Configures the indexes of the architecture uploads of every project: the uploaded architectures, their pending
 * analysis and their assessments, and the {@link ExternalArchitectureUploadChangeRetriever} that assesses them.
 */
public class ArchitectureConfiguration extends AnalysisConfigurationBase {

	/** Seconds between two polls of the pending uploads (uploads start the retriever at once). */
	private static final String PERIOD_SECONDS = "600";

	/** Constructor. */
	public ArchitectureConfiguration() {
		autoExpose();
	}

	/** Creates the indexes and the trigger. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ExternalArchitectureUploadIndex.class);
		proxy.createProjectIndex(ArchitectureUploadAnalysisStateIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createTrigger(new TriggerBuilder(ExternalArchitectureUploadChangeRetriever.class)
				.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, PERIOD_SECONDS));
	}

	/** Every project takes architecture uploads. */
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
