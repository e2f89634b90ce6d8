/*
 * Registers the core set of project indexes, triggers and metric schemas on a ProjectCreationProxy
 * while a project is being created. configureProject is the single entry point. It calls private
 * static helpers in a fixed sequence: first the repository, resource, system and metric indexes,
 * then the core triggers, then process-artifact and test-execution variants that reuse the same
 * index and synchronizer classes under prefixed index names. After that come the two metric
 * schemas, the commit-task mapping trigger and the optional C++ header reparse support. The
 * helpers share no fields; everything goes through the proxy or the schema proxies it returns.
 * Indexes are registered either by class alone or by class plus an instance name, and triggers
 * refer back to those names through renameIndex.
 */
package org.solmerio.engine.index.configuration.analyses;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseSynchronizer;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralSynchronizer;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.InvertedCodeSearchIndexSynchronizer;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.index.user.UserRecentlyViewedBranchesIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.repository.FindingIssuesMappingIndex;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryLogFileChurnIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryUpdater;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndexUpdater;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.CodeFileToCoverageReportIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.CompileCommandReportContentIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.GeneralReportContentIndex;
import org.solmerio.engine.index.resource.PathLookupUpdater;
import org.solmerio.engine.index.resource.PreprocessorExpansionsIndex;
import org.solmerio.engine.index.resource.SapScovReportContentIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementLineInfoIndex;
import org.solmerio.engine.index.resource.metrics.HiddenMetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.resource.reparsing_dependency.PreprocessorIncludeReparseTrigger;
import org.solmerio.engine.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDepedencyIndexSynchronizer;
import org.solmerio.engine.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDependencyIndex;
import org.solmerio.engine.index.resource.reparsing_dependency.ReparseRequiredIndex;
import org.solmerio.engine.index.run.RollbackLogIndex;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.index.tests.SpecItemTestReferenceIndex;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndex;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndexSynchronizer;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.tests.TestHistoryIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Configuration for core indexes, triggers and metric schemas. */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/** Constructor */
	public CoreConfiguration() {
		super();

		// Runs once per instance during construction, so whatever this sets up on the base class
		// is done before configureProject or registerQualityIndicators can be called.
		autoExpose();
	}

	/** Configures the core indexes and triggers */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// All index helpers run before configureTriggers, so every named index that a trigger or
		// renameIndex refers to, such as "content", "dir" or "metrics", is already registered when
		// the triggers are created.
		configureRepositoryIndexes(proxy);

		configureResourceIndexes(proxy);

		configureSystemIndexes(proxy);

		configureMetricIndexes(proxy);

		// The core triggers are registered without renames. The process and test-execution helpers
		// that follow register further copies of some of the same synchronizer classes, wired to
		// other index names.
		configureTriggers(proxy);

		configureProcessArtifactSupport(proxy);

		configureTestExecutionSupport(proxy);

		// The two schemas come from separate getters, one for process metrics and one for test
		// execution metrics, and each defines its own "count" key.
		configureProcessMetrics(proxy.getProcessMetricSchema());

		configureTestExecutionMetrics(proxy.getTestExecutionMetricsSchema());

		configureTimestampTaskMapping(proxy);

		// This is the final call, so its early returns only skip the rest of that helper and
		// nothing else in configureProject.
		configureCppReanalysisOnHeaderChangeSupport(proxy);
	}

	/** Configures repository related indexes */
	private static void configureRepositoryIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Every repository index is registered by class only, with no instance name, unlike some
		// of the resource and metric indexes below.
		proxy.createProjectIndex(TimestampAdjustmentIndex.class);
		proxy.createProjectIndex(FirstCodeCommitIndex.class);
		proxy.createProjectIndex(ProjectRepositoryChangeIndex.class);
		proxy.createProjectIndex(RepositoryLogIndex.class);
		proxy.createProjectIndex(ParseLogIndex.class);
		proxy.createProjectIndex(RepositoryLogFileIndex.class);
		proxy.createProjectIndex(RepositoryLogFileChurnIndex.class);
		proxy.createProjectIndex(RepositoryCommitIssueMappingIndex.class);
		proxy.createProjectIndex(FindingIssuesMappingIndex.class);
		proxy.createProjectIndex(RepositoryCommitTaskMappingIndex.class);
		proxy.createProjectIndex(RepositoryRevisionIndex.class);
		proxy.createProjectIndex(RepositoryToTriggerMappingIndex.class);
		proxy.createProjectIndex(RepositoryOriginalPathIndex.class);
	}

	/** Configures resource related indexes */
	private static void configureResourceIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		proxy.createProjectIndex(BasicTokenElementIndex.class);
		// The name "content" is the one the process and test-execution copies of
		// ContainerIndexSynchronizer remap to their own content indexes.
		proxy.createProjectIndex(TokenElementIndex.class, "content");
		proxy.createProjectIndex(TokenElementLineInfoIndex.class);
		proxy.createProjectIndex(PreprocessorExpansionsIndex.class);

		proxy.createProjectIndex(BinaryElementIndex.class);

		// The name "dir" is the one remapped to "process-dir" and "test-execution-dir" by the
		// container synchronizer copies below.
		proxy.createProjectIndex(ContainerIndex.class, "dir");

		proxy.createProjectIndex(ExtendedResourceTypeIndex.class);

		proxy.createProjectIndex(GeneralReportContentIndex.class);
		proxy.createProjectIndex(CompileCommandReportContentIndex.class);
		proxy.createProjectIndex(SapScovReportContentIndex.class);

		proxy.createProjectIndex(CompileCommandIndex.class);
		proxy.createProjectIndex(CodeFileToCoverageReportIndex.class);
	}

	/** Configures system related indexes */
	private static void configureSystemIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Every system index is registered by class only; none needs an instance name for a
		// trigger rename in this class.
		proxy.createProjectIndex(ElementHistoryIndex.class);
		proxy.createProjectIndex(PathByNameIndex.class);
		proxy.createProjectIndex(PathLookupIndex.class);

		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(DerivedFindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);

		proxy.createProjectIndex(ProjectAnalysisProgressIndex.class);
		proxy.createProjectIndex(BranchAnalysisStateIndex.class);
		proxy.createProjectIndex(ProjectConnectorStatusIndex.class);
		proxy.createProjectIndex(ProjectPerformanceIndex.class);

		proxy.createProjectIndex(RollbackLogIndex.class);
		proxy.createProjectIndex(ProjectOptionIndex.class);
		proxy.createProjectIndex(IssueReferenceIndex.class);
		proxy.createProjectIndex(SpecItemCodeReferenceIndex.class);
		proxy.createProjectIndex(MetricsToArchitectureMetricsMappingIndex.class);
		proxy.createProjectIndex(CodeChangeIndex.class);
		proxy.createProjectIndex(RedundantLiteralIndex.class);
		proxy.createProjectIndex(InvertedCodeSearchIndex.class);
		proxy.createProjectIndex(CopyrightLicenseIndex.class);
		proxy.createProjectIndex(IssueIndex.class);
		proxy.createProjectIndex(IssueQueryIndex.class);
		proxy.createProjectIndex(IssueHistoryIndex.class);
		proxy.createProjectIndex(TaskIndex.class);
		proxy.createProjectIndex(SpecItemQueryIndex.class);
		proxy.createProjectIndex(SpecItemIndex.class);
		proxy.createProjectIndex(SpecItemHistoryIndex.class);
		proxy.createProjectIndex(PreCommitUploadStagingIndex.class);
		proxy.createProjectIndex(UserRecentlyViewedBranchesIndex.class);
		proxy.createProjectIndex(CommitAlertIndex.class);
		proxy.createProjectIndex(MergeBaseCacheIndex.class);
		proxy.createProjectIndex(CodeOwnershipIndex.class);
		proxy.createProjectIndex(MethodUsageCountIndex.class);
		proxy.createProjectIndex(TypeIndex.class);
	}

	/** Configures metric related indexes */
	private static void configureMetricIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// MetricsIndex is registered twice, as "metrics" and "architecture-metrics", giving two
		// separate instances of one class that only the name tells apart. "metrics",
		// "metric-schema", "metrics-dir" and "metric-trend" are exactly the four names the process
		// and test-execution directory synchronizers rename.
		proxy.createProjectIndex(MetricsIndex.class, "metrics");
		proxy.createProjectIndex(MetricSchemaIndex.class, "metric-schema");
		proxy.createProjectIndex(MetricsIndex.class, "architecture-metrics");
		proxy.createProjectIndex(MetricDirectoryIndex.class, "metrics-dir");
		// HiddenMetricDirectoryIndex has no process or test-execution counterpart. The copies of
		// MetricDirectoryIndexSynchronizer for those areas are therefore given
		// use-hidden-metrics-index set to "false".
		proxy.createProjectIndex(HiddenMetricDirectoryIndex.class);

		// Named "metric-trend", which becomes "process-metric-trend" and
		// "test-execution-metric-trend" in the renamed synchronizer copies.
		proxy.createProjectIndex(MetricTrendIndex.class, "metric-trend");
	}

	/** Configures the core triggers */
	private static void configureTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// ContentIndexSynchronizer and PathLookupUpdater are the only PARALLEL triggers in this
		// method; every other core trigger here is OUTPUT_ISOLATED.
		proxy.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(RedundantLiteralSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(InvertedCodeSearchIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(CopyrightLicenseSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		// The container and metric directory synchronizers here use no renameIndex, so they keep
		// the default index names that the later process and test-execution copies rename from.
		proxy.createTrigger(new TriggerBuilder(ContainerIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP));

		// Like the other three container and directory synchronizers and the two path updaters,
		// this one is marked CHEAP. ContentIndexSynchronizer and the three synchronizers above it
		// carry no cost.
		proxy.createTrigger(new TriggerBuilder(ArchitectureContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));

		// Unlike its process and test-execution copies, this registration sets no
		// use-hidden-metrics-index block parameter.
		proxy.createTrigger(new TriggerBuilder(MetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));

		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));

		proxy.createTrigger(new TriggerBuilder(PathByNameIndexUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP));

		// ElementHistoryUpdater is OUTPUT_ISOLATED like PathByNameIndexUpdater above, but has no
		// cost set.
		proxy.createTrigger(new TriggerBuilder(ElementHistoryUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		proxy.createTrigger(
				new TriggerBuilder(PathLookupUpdater.class, ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));
	}

	/** Configures the infrastructure required for process artifact support */
	private static void configureProcessArtifactSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Six instances mirror the core content, directory, metrics, schema, metric directory and
		// trend indexes, each under a "process" name. Triggers refer to them only by these
		// strings, so the names must match the renameIndex targets below exactly.
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE, "process-artifacts");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_INDEX_TYPE, "process-metrics");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE, "process-metric-schema");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE, "process-metrics-dir");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE, "process-metric-trend");

		// This is a second ContainerIndexSynchronizer trigger, separate from the core one, with
		// the same concurrency and CHEAP cost.
		TriggerBuilder containerIndexSynchronizerTrigger = new TriggerBuilder(ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP);
		// Points the synchronizer's "content" and "dir" roles at the process instances instead of
		// the core TokenElementIndex and ContainerIndex names.
		containerIndexSynchronizerTrigger.renameIndex("content", "process-artifacts");
		containerIndexSynchronizerTrigger.renameIndex("dir", "process-dir");
		// Passes "process" as an extra argument, which the core registration in configureTriggers
		// omits; the test-execution helper passes "test-execution" the same way.
		proxy.createTrigger(containerIndexSynchronizerTrigger, "process");

		// Remaps all four metric names the core MetricDirectoryIndexSynchronizer uses to the
		// process instances created above; for example, "metrics-dir" becomes
		// "process-metrics-dir".
		TriggerBuilder processDirSynchronizer = new TriggerBuilder(MetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		processDirSynchronizer.renameIndex("metrics", "process-metrics");
		processDirSynchronizer.renameIndex("metrics-dir", "process-metrics-dir");
		processDirSynchronizer.renameIndex("metric-trend", "process-metric-trend");
		processDirSynchronizer.renameIndex("metric-schema", "process-metric-schema");
		// The parameter is a string, so Boolean.toString turns false into "false". No hidden
		// metric directory index is created under a process name.
		processDirSynchronizer.addBlockParameter("use-hidden-metrics-index", Boolean.toString(false));
		// Set after the renames and before registration, so the CHEAP cost matches the core metric
		// directory trigger.
		processDirSynchronizer.setCost(ETriggerCost.CHEAP);
		proxy.createTrigger(processDirSynchronizer, "process");
	}

	/** Configures the infrastructure required for test execution support */
	private static void configureTestExecutionSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// These five test indexes are registered by class only; the six named instances follow.
		proxy.createProjectIndex(TestExecutionIndex.class);
		proxy.createProjectIndex(TestExecutionDeltaIndex.class);
		proxy.createProjectIndex(TestHistoryIndex.class);
		proxy.createProjectIndex(TestImplementationPathToExecutionPathIndex.class);
		proxy.createProjectIndex(SpecItemTestReferenceIndex.class);

		// Six named instances parallel the process artifact set. The content name is spelled
		// "test-executions-content", and the rename below uses the same spelling.
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE, "test-executions-content");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_INDEX_TYPE, "test-execution-metrics");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE,
				"test-execution-metric-schema");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
				"test-execution-metrics-dir");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE,
				"test-execution-metric-trend");

		// Same wiring as the process variant: "content" and "dir" are remapped to the test
		// execution content and directory instances.
		TriggerBuilder containerIndexSynchronizerTrigger = new TriggerBuilder(ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP);
		containerIndexSynchronizerTrigger.renameIndex("content", "test-executions-content");
		containerIndexSynchronizerTrigger.renameIndex("dir", "test-execution-dir");
		proxy.createTrigger(containerIndexSynchronizerTrigger, "test-execution");

		TriggerBuilder testExecutionDirSynchronizer = new TriggerBuilder(MetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// The four metric roles are remapped to the test-execution instances; for example,
		// "metric-schema" becomes "test-execution-metric-schema".
		testExecutionDirSynchronizer.renameIndex("metrics", "test-execution-metrics");
		testExecutionDirSynchronizer.renameIndex("metrics-dir", "test-execution-metrics-dir");
		testExecutionDirSynchronizer.renameIndex("metric-trend", "test-execution-metric-trend");
		testExecutionDirSynchronizer.renameIndex("metric-schema", "test-execution-metric-schema");
		// As in the process variant, the hidden metrics index is switched off with the string
		// "false".
		testExecutionDirSynchronizer.addBlockParameter("use-hidden-metrics-index", Boolean.toString(false));
		testExecutionDirSynchronizer.setCost(ETriggerCost.CHEAP);
		proxy.createTrigger(testExecutionDirSynchronizer, "test-execution");

		// TestExecutionDeltaIndexSynchronizer is registered only once in this class, so it gets no
		// extra name argument. It is OUTPUT_ISOLATED with no cost set.
		proxy.createTrigger(new TriggerBuilder(TestExecutionDeltaIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Configures the commit timestamp to task map */
	private static void configureTimestampTaskMapping(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Only a trigger is created here. It is OUTPUT_ISOLATED with no cost, and it runs after
		// both metric schemas are filled.
		proxy.createTrigger(
				new TriggerBuilder(RepositoryCommitTaskMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Configures the process metric schema.
	 */
	private static void configureProcessMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// addMetric takes the key, an index source built from the same key, a display name, a
		// description, the value type, the aggregation and optional properties. All three process
		// metrics aggregate by SUM.
		schema.addMetric("count", schema.createMetricIndexSource("count"), "Count",
				"Counts the number of process steps.", EMetricValueType.NUMERIC, EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);

		// assessment is the only process metric of type ASSESSMENT and has no SIZE_METRIC
		// property, unlike count and time.
		schema.addMetric("assessment", schema.createMetricIndexSource("assessment"), "Assessment",
				"An assessment of the success of the process step.", EMetricValueType.ASSESSMENT, EAggregation.SUM);

		// time is numeric and summed like count, and it is also flagged SIZE_METRIC.
		schema.addMetric("time", schema.createMetricIndexSource("time"), "Execution Time",
				"The execution time of the process step.", EMetricValueType.NUMERIC, EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);
	}

	/**
	 * Configures the test execution metric schema.
	 */
	private static void configureTestExecutionMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {

		// count is the only metric in either schema flagged LOW_IS_BAD, and it also carries
		// SIZE_METRIC.
		schema.addMetric("count", schema.createMetricIndexSource("count"), "Count", "The number of test cases",
				EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC, EMetricProperty.LOW_IS_BAD);

		// failed, skipped, successful and inconclusive carry no properties and are summed; for
		// example, combining values 3 and 1 gives 4.
		schema.addMetric("failed", schema.createMetricIndexSource("failed"), "Failed", "The number of failed tests",
				EMetricValueType.NUMERIC, EAggregation.SUM);

		schema.addMetric("skipped", schema.createMetricIndexSource("skipped"), "Skipped/Ignored",
				"The number of skipped tests", EMetricValueType.NUMERIC, EAggregation.SUM);

		schema.addMetric("successful", schema.createMetricIndexSource("successful"), "Successful",
				"The number of successful tests", EMetricValueType.NUMERIC, EAggregation.SUM);

		schema.addMetric("inconclusive", schema.createMetricIndexSource("inconclusive"), "Inconclusive",
				"The number of inconclusive tests", EMetricValueType.NUMERIC, EAggregation.SUM);

		// result is the only ASSESSMENT metric here and the only one marked
		// EMPTY_ASSESSMENT_IS_NEUTRAL.
		schema.addMetric("result", schema.createMetricIndexSource("result"), "Result",
				"The result of this test execution", EMetricValueType.ASSESSMENT, EAggregation.SUM,
				EMetricProperty.EMPTY_ASSESSMENT_IS_NEUTRAL);

		// duration is numeric, summed and marked SIZE_METRIC, like count.
		schema.addMetric("duration", schema.createMetricIndexSource("duration"), "Duration",
				"The duration of this test execution", EMetricValueType.NUMERIC, EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);
	}

	/**
	 * Configures the support for reanalyzing C++ files when included headers
	 * change.
	 * <p>
	 * This support creates triggers that keep track of the preprocessor include
	 * dependencies. When a header file is changed, the relevant files are marked
	 * for reparsing via the {@link ReparseRequiredIndex}.
	 */
	private static void configureCppReanalysisOnHeaderChangeSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Created before the language check, so it exists for every project, even one with no
		// relevant language configured.
		proxy.createProjectIndex(ReparseRequiredIndex.class);

		// The intersection is empty when no configured language appears in RELEVANT_LANGUAGES. For
		// example, a project whose languages all lie outside that set gets only
		// ReparseRequiredIndex and returns here.
		if (CollectionUtils.intersectionSet(proxy.getConfiguredLanguages(),
				PreprocessorIncludeReparseTrigger.RELEVANT_LANGUAGES).isEmpty()) {
			// none of the relevant languages is configured -> disable trigger setup
			return;
		}

		// Two instances of the same class, a forward and an inverse dependency index, told apart
		// by name. They are created whenever a relevant language is configured, even if the toggle
		// below suppresses the triggers.
		proxy.createProjectIndex(PreprocessorIncludeReparsingDependencyIndex.class, "reparsing-dependency");
		proxy.createProjectIndex(PreprocessorIncludeReparsingDependencyIndex.class, "inverse-reparsing-dependency");

		// An enabled toggle keeps both dependency indexes but creates neither trigger. There are
		// three outcomes: index only, indexes without triggers, or indexes with both triggers.
		if (EFeatureToggle.CPP_DISABLE_REPARSE_ON_HEADER_CHANGE.isEnabled()) {
			return;
		}

		// Both triggers are PARALLEL and have no cost set.
		proxy.createTrigger(new TriggerBuilder(PreprocessorIncludeReparseTrigger.class, ETriggerConcurrency.PARALLEL));

		proxy.createTrigger(new TriggerBuilder(PreprocessorIncludeReparsingDepedencyIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Always reports true for this class, whatever the project.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * The languages and tools arguments are not read; this configuration is registered on the
	 * template unconditionally.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}
}
