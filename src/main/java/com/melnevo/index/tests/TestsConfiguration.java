package com.melnevo.index.tests;

import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MergedTestInfoIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodInfoSynchronizer;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.ImpactedTestsSynchronizer;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.ParetoListIndex;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobResultIndex;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configures the indexes of every project that the test coverage, test gap, test impact and tests services read: the
 * uploaded coverage per partition and the times of its uploads, the methods with their tests, issues and code
 * mappings, the tests with their links and execution units, pareto lists, test minimization jobs and stored test
 * queries. The methods of the analysed files and their ids are kept in line with their code, and the tests covering
 * changed methods are marked as impacted.
 */
public class TestsConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public TestsConfiguration() {
		autoExpose();
	}

	/** Creates the indexes and the trigger of the methods. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(LineCoverageIndex.class);
		proxy.createProjectIndex(ProbeCoverageIndex.class);
		proxy.createProjectIndex(TestCoverageDeltaIndex.class);
		proxy.createProjectIndex(MethodInfoIndex.class);
		proxy.createProjectIndex(MethodIssueIndex.class);
		proxy.createProjectIndex(MethodLastTestedIndex.class);
		proxy.createProjectIndex(ExecutedMethodIndex.class);
		proxy.createProjectIndex(MergedTestInfoIndex.class);
		proxy.createProjectIndex(DotNetVersionIndex.class);
		proxy.createProjectIndex(DotNetMethodMappingIndex.class);
		proxy.createProjectIndex(JavaScriptSourceMappingIndex.class);
		proxy.createProjectIndex(TestLinksIndex.class);
		proxy.createProjectIndex(TestImplementationIndex.class);
		proxy.createProjectIndex(ExecutionUnitIndex.class);
		proxy.createProjectIndex(CodeToTestPathsMapIndex.class);
		proxy.createProjectIndex(CoverageUnitToMethodsMapIndex.class);
		proxy.createProjectIndex(MethodIdIndex.class);
		proxy.createProjectIndex(ImpactedTestsIndex.class);
		proxy.createProjectIndex(ParetoListIndex.class);
		proxy.createProjectIndex(TestMinimizationJobsIndex.class);
		proxy.createProjectIndex(TestMinimizationJobOptionsIndex.class);
		proxy.createProjectIndex(TestMinimizationJobResultIndex.class);
		proxy.createProjectIndex(TestQueryIndex.class);
		proxy.createTrigger(new TriggerBuilder(MethodInfoSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(ImpactedTestsSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Every project takes coverage uploads and test queries. */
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
