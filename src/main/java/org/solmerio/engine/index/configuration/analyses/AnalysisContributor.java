/*
 * Registers the default set of analysis configurations with the inherited contributor registry,
 * all from the constructor. Each registration passes a factory (a constructor reference or lambda)
 * rather than a built instance, so no configuration object is created while this constructor runs.
 * Calls without extra arguments register unconditionally. Calls with trailing ELanguage values tie
 * the configuration to those languages, and calls with a trailing EAnalysisTool tie it to that
 * tool. One registration goes through the code-only variant instead.
 */
package org.solmerio.engine.index.configuration.analyses;

import com.melnevo.index.architecture.ArchitectureConfiguration;
import com.melnevo.index.configuration.ReviewAnalysisConfiguration;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.external.ExternalAnalysisConfiguration;
import com.melnevo.index.external.ExternalFindingsToolConfiguration;
import com.melnevo.index.findings.sonarlint.SonarLintConfiguration;
import com.melnevo.index.findings.ExternalCppToolConfiguration;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;
import com.melnevo.index.merge_request.voting.VotingConfiguration;
import com.melnevo.index.metrics.MetricsUpdateConfiguration;
import com.melnevo.index.precommit.PreCommitConfiguration;
import com.melnevo.index.reviews.ElementReviewConfiguration;
import com.melnevo.index.simulink.SimulinkConfiguration;
import com.melnevo.index.tests.TestsConfiguration;
import com.melnevo.index.tracking.FindingsTrackingConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.dependencies.DependencyConfiguration;

/**
 * Default analysis configuration.
 */
public class AnalysisContributor extends AnalysisContributorBase {

	/** Creates a new {@link AnalysisContributor}. */
	public AnalysisContributor() {
		registerContributor(CoreConfiguration::new);
		registerContributor(CoreMetricConfiguration::new);
		registerContributor(MetricsUpdateConfiguration::new);
		registerContributor(StructuringConfiguration::new);
		// Comment analysis is the only entry registered through the code-only variant rather than
		// registerContributor.
		registerCodeOnlyContributor(CommentAnalysisConfiguration::new);
		registerContributor(CloningConfiguration::new);

		// Language adjustments only for C/C++ and Objective-C
		registerContributor(LanguageAdjustmentConfiguration::new, ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP);

		registerContributor(ExceptionHandlingConfiguration::new, ELanguage.JAVA, ELanguage.CS);
		registerContributor(FlaggedFindingsConfiguration::new);
		registerContributor(ReviewAnalysisConfiguration::new);
		registerContributor(ExternalAnalysisConfiguration::new);
		// These lambdas read the inherited globalStorageSystem field when they are invoked, not
		// when they are registered, so each created configuration sees the field's value at
		// creation time.
		registerContributor(() -> new ExternalFindingsToolConfiguration(EAnalysisTool.ROSLYN, globalStorageSystem), EAnalysisTool.ROSLYN);
		registerContributor(() -> new ExternalFindingsToolConfiguration(EAnalysisTool.PARASOFT_CPP_TEST, globalStorageSystem), EAnalysisTool.PARASOFT_CPP_TEST);
		registerContributor(() -> new ExternalFindingsToolConfiguration(EAnalysisTool.CUSTOM, globalStorageSystem), EAnalysisTool.CUSTOM);
		registerContributor(() -> new CustomExternalMetricsConfiguration(globalStorageSystem), EAnalysisTool.CUSTOM_METRICS);
		registerContributor(SonarLintConfiguration::new, EAnalysisTool.SONAR_LINT);
		// Each external C/C++ tool gets a display name, a short tool identifier, an optional file
		// name and its synchronizer class, and the trailing EAnalysisTool repeats the tool given
		// to the constructor.
		registerContributor(() -> new ExternalCppToolConfiguration(EAnalysisTool.CLANG_TIDY, "Clang-Tidy", "clang-tidy",
				"clang-tidy-options.tsv", ClangTidySynchronizer.class), EAnalysisTool.CLANG_TIDY);
		// Cppcheck passes null in the slot where Clang-Tidy names its options TSV file.
		registerContributor(() -> new ExternalCppToolConfiguration(EAnalysisTool.CPPCHECK, "Cppcheck", "cppcheck", null,
				CppcheckSynchronizer.class), EAnalysisTool.CPPCHECK);
		// The remaining configurations register unconditionally, with no language or tool
		// restriction.
		registerContributor(FindingsTrackingConfiguration::new);
		registerContributor(ElementReviewConfiguration::new);
		registerContributor(TestsConfiguration::new);
		registerContributor(ArchitectureConfiguration::new);
		registerContributor(SimulinkConfiguration::new);
		registerContributor(DependencyConfiguration::new);
		registerContributor(PreCommitConfiguration::new);
		registerContributor(VotingConfiguration::new);
	}
}
