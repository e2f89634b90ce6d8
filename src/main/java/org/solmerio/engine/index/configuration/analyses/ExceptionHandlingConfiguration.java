package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.analysis.exceptions.CustomExceptionDefinitionAnalysis;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configures the analysis of the exceptions a Java or C# project defines itself, whose findings the exceptions
 * hierarchy services read; it is part of every project with one of these languages.
 */
public class ExceptionHandlingConfiguration extends AnalysisConfigurationBase {

	/** The finding of a custom exception definition. */
	private final FindingDescriptor customExceptionFinding = new FindingDescriptor(
			CustomExceptionDefinitionAnalysis.GROUP, EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.JAVA, ELanguage.CS),
			EFindingEnablement.YELLOW, "A class that defines an exception of its own, with the class it inherits from.");

	/** Creates the analysis trigger and the finding type. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.addFindingsSchemaEntry(CustomExceptionDefinitionAnalysis.CATEGORY, CustomExceptionDefinitionAnalysis.GROUP,
				customExceptionFinding);
		proxy.createTrigger(new TriggerBuilder(CustomExceptionDefinitionAnalysis.class, ETriggerConcurrency.PARALLEL));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}
}
