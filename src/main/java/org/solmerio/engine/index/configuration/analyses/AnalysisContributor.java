package org.solmerio.engine.index.configuration.analyses;

import com.melnevo.index.architecture.ArchitectureConfiguration;
import com.melnevo.index.configuration.ReviewAnalysisConfiguration;
import com.melnevo.index.external.ExternalAnalysisConfiguration;
import com.melnevo.index.tests.TestsConfiguration;
import com.melnevo.index.tracking.FindingsTrackingConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.dependencies.DependencyConfiguration;

/**
 * Default analysis configuration.
 */
public class AnalysisContributor extends AnalysisContributorBase {

	/** Creates a new {@link AnalysisContributor}. */
	public AnalysisContributor() {
		// Contributors registered without a language list are not limited to particular languages.
		// Comment analysis uses the code-only variant instead.
		registerContributor(CoreConfiguration::new);
		registerContributor(CoreMetricConfiguration::new);
		registerContributor(StructuringConfiguration::new);
		registerCodeOnlyContributor(CommentAnalysisConfiguration::new);
		registerContributor(CloningConfiguration::new);

		// Language adjustments only for C/C++ and Objective-C
		registerContributor(LanguageAdjustmentConfiguration::new, ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP);

		registerContributor(FlaggedFindingsConfiguration::new);
		registerContributor(ReviewAnalysisConfiguration::new);
		registerContributor(ExternalAnalysisConfiguration::new);
		registerContributor(FindingsTrackingConfiguration::new);
		registerContributor(TestsConfiguration::new);
		registerContributor(ArchitectureConfiguration::new);
		registerContributor(DependencyConfiguration::new);
	}
}
