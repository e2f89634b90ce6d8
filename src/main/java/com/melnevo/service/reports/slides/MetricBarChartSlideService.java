/*
 * Computes bar-chart data for a set of named metrics on one project path, comparing each metric's
 * value at the report baseline with its value at the report end. The POST handler resolves the
 * project with a view check, then derives the uniform path and branch from the request's
 * project-branch path and builds a metric retrieval strategy. It looks up the requested metrics in
 * the metric directory schema. For each metric it reads raw values at both timestamps from the
 * "metrics-dir" index, and attaches an assessment from the threshold profile or, failing that, a
 * default one. The GET handler only returns an empty slide object.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricDirectoryEntryRetriever;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The {reportId} segment is the entity the POST permission annotation checks; project-level access
 * is checked separately while loading.
 */
@Path("api/reports/{reportId}/slides/")
public class MetricBarChartSlideService extends SlideServiceBase {

	@GET
	@Path("metric-barchart-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric bar chart slide", tags = { "Slides", "Reporting" })
	public MetricBarChartSlide getMetricBarChartSlide() {
		// Builds a slide with default contents; no request data or storage is read.
		return new MetricBarChartSlide();
	}

	@POST
	@Path("metric-barchart-slide")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Returns a MetricBarChartSlideResult based on the parameters of the request", tags = { "Slides",
			"Reporting" })
	public MetricBarChartSlide.MetricBarChartSlideResult createMetricBarChartResult(
			SlideRenderRequestContent<MetricBarChartSlide.MetricBarChartSlideParameters> requestContent)
			throws StorageException {
		// The report EDIT permission is enforced by the annotation before this runs; project VIEW
		// permission is checked inside resolveProject during loading.
		return loadRenderData(requestContent);
	}

	private MetricBarChartSlide.MetricBarChartSlideResult loadRenderData(
			SlideRenderRequestContent<MetricBarChartSlide.MetricBarChartSlideParameters> renderRequest)
			throws StorageException {
		// resolveProject throws BadRequestException for an unknown project and checks VIEW
		// permission, so nothing else is loaded for a project the user cannot see.
		ProjectInfo projectInfo = resolveProject(renderRequest.getParameters().getProjectBranchPath());
		// An empty path in the request falls back to the code root, so the slide then covers the
		// whole project.
		UniformPath uniformPath = ReportUtils.determineUniformPath(renderRequest.getParameters().getProjectBranchPath());

		IStorageInfo projectAwareStorageInfo = getLocalStorageInfo(projectInfo);
		// The strategy supplies both the schema used to find the metrics and the directory-entry
		// retriever used later for default assessments.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				projectAwareStorageInfo.getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema();
		List<String> metricNames = renderRequest.getParameters().getMetricNames();
		// Fails through an assertion if any requested name is not in the schema; the returned list
		// follows schema order, not request order.
		List<MetricDirectorySchemaEntry> relevantMetrics = loadAndAssertMetricsByName(schema, metricNames);

		// A branch given in the request wins; otherwise the project's default branch is read from
		// the commit descriptor index.
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo,
				renderRequest.getParameters().getProjectBranchPath());

		// The threshold configuration is read at the branch head, not at the report end timestamp,
		// so current thresholds are applied to historical values.
		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
				projectInfo.getPrimaryPublicId(),
				renderRequest.getReportProfile().getThresholdProfileName(),
				HistoryAccessOption.readHead(branch),
				projectAwareStorageInfo.getProjectStorageSystem(),
				projectAwareStorageInfo.getGlobalStorageSystem());

		long baselineTimestamp = renderRequest.getReportProfile().getBaselineWithType().getTimestamp();
		long reportEndTimestamp = renderRequest.getReportProfile().getEndWithType().getTimestamp();

		// This single history access at the report end drives the threshold lookup, the
		// directory-entry retriever and the evaluation date, keeping all assessments at one point
		// in time.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branch, reportEndTimestamp);

		IMetricDirectoryEntryRetriever metricDirectoryEntryRetriever = metricRetrievalStrategy.getMetricDirectoryEntryRetriever(
				historyAccess);
		// The evaluation date comes from the same history access, so default and threshold
		// assessments are evaluated at the report end.
		Date evaluationDate = new Date(historyAccess.getTimestampOrNow());

		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(
				renderRequest.getReportProfile().getThresholdProfileName(),
				evaluationDate,
				projectAwareStorageInfo,
				getUser());

		List<MetricBarChartSlide.SingleMetricResult> metricResults = collectMetricResults(baselineTimestamp,
				reportEndTimestamp, projectInfo, uniformPath, schema, relevantMetrics, branch, thresholdConfiguration,
				historyAccess, metricDirectoryEntryRetriever, evaluationDate, assessmentComputation);

		// Title and comments are passed through from the request parameters unchanged.
		return new MetricBarChartSlide.MetricBarChartSlideResult(renderRequest.getParameters().getSlideTitle(),
				metricResults,
				renderRequest.getParameters().getComments());
	}

	/**
	 * Produces one result per relevant metric, in the schema order of relevantMetrics, each
	 * holding the baseline value, the end value and an assessment.
	 */
	private @NonNull List<MetricBarChartSlide.SingleMetricResult> collectMetricResults(long baselineTimestamp,
																																										 long reportEndTimestamp,
																																										 ProjectInfo projectInfo,
																																										 UniformPath uniformPath,
																																										 MetricDirectorySchema schema,
																																										 List<MetricDirectorySchemaEntry> relevantMetrics,
																																										 String branch,
																																										 MetricThresholdConfiguration thresholdConfiguration,
																																										 HistoryAccessOption historyAccess,
																																										 IMetricDirectoryEntryRetriever metricDirectoryEntryRetriever,
																																										 Date evaluationDate,
																																										 MetricAssessmentComputation assessmentComputation) throws StorageException {
		// Fetched once before the loop and reused only when a metric has no threshold-based
		// assessment.
		MetricDirectoryEntry metricDirectoryEntry = metricDirectoryEntryRetriever.getMetricDirectoryEntry(
				uniformPath.toString());
		List<MetricBarChartSlide.SingleMetricResult> metricResults = new ArrayList<>();
		for (MetricDirectorySchemaEntry metric : relevantMetrics) {

			// End and baseline values are read by separate index opens at each timestamp; either
			// may be null when the path has no directory entry at that time.
			MetricValueBase<?> endValue = loadMetricValue(reportEndTimestamp, projectInfo.getPrimaryPublicId(),
					branch, schema, metric, uniformPath);

			MetricValueBase<?> baselineValue = loadMetricValue(baselineTimestamp,
					projectInfo.getPrimaryPublicId(),
					branch, schema, metric, uniformPath);
			
			// A threshold-based assessment is preferred; an empty Optional becomes null here so
			// the fallback below can take over.
			MetricAssessment metricAssessment = MetricTableServiceUtils.getMetricAssessmentFromThresholdConfiguration(
					uniformPath.toString(),
					historyAccess,
					thresholdConfiguration,
					metric.getName(),
					assessmentComputation
			).orElse(null);

			if (metricAssessment == null) {
				// The default assessment is computed from the schema and the directory entry
				// fetched before the loop, at the evaluation date.
				metricAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(
						uniformPath.toString(),
						schema,
						metric.getName(),
						evaluationDate,
						metricDirectoryEntry
				);
			}

			metricResults.add(new MetricBarChartSlide.SingleMetricResult(metric.getName(), baselineValue, endValue,
					metricAssessment));
		}
		return metricResults;
	}

	/**
	 * Selects schema entries whose names appear in the request and asserts that every requested
	 * name was found.
	 */
	private static List<MetricDirectorySchemaEntry> loadAndAssertMetricsByName(MetricDirectorySchema schema,
			List<String> metricNames) {
		List<MetricDirectorySchemaEntry> relevantMetrics = schema.getAllEntries().stream()
				.filter(entry -> metricNames.contains(entry.getName()))
				.collect(Collectors.toList());
		// For example, a request for ["a","b","x"] against a schema with only a and b gives 2
		// entries for 3 names and fails, listing [x] as missing. Because counts are compared, a
		// name repeated in the request also trips the check, with an empty missing list.
		CCSMAssert.isTrue(metricNames.size() == relevantMetrics.size(), "Not all metrics were found, missing: "
				+ metricNames.stream().filter(name -> schema.getAllEntries().stream().noneMatch(
						schemaEntry -> schemaEntry.getName().equals(name))).toList());
		return relevantMetrics;
	}

	/**
	 * Returns the raw value of one metric for the path at a given time, or null if the path has no
	 * entry in the metric directory then.
	 */
	private @Nullable MetricValueBase<?> loadMetricValue(long timestamp, PublicProjectId projectId,
																											 @NonNull String resolvedBranch, MetricDirectorySchema schema,
																											 MetricDirectorySchemaEntry metricEntry, UniformPath uniformPath)
			throws StorageException {
		// An empty branch is rejected here, so callers must resolve the branch first, as
		// loadRenderData does through ReportUtils.determineBranch.
		CCSMAssert.isNotEmpty(resolvedBranch, "No branch given");
		// Other value types are rejected before any index access.
		CCSMAssert.isTrue(metricEntry.getValueType() == EMetricValueType.NUMERIC ||
						metricEntry.getValueType() == EMetricValueType.ASSESSMENT,
				"Only numeric or assessment metrics are supported.");

		// The metric's position in the schema is the index into the entry's value array read
		// below.
		int metricOffset = schema.getValuePosition(metricEntry.getName());
		// A fresh index is opened for each call, so a slide with n metrics opens 2n indexes, one
		// per metric and timestamp.
		MetricDirectoryIndex metricsIndex = getProjectStorageSystem(projectId).openProjectIndex(
				MetricDirectoryIndex.class, "metrics-dir",
				HistoryAccessOption.readTimestamp(resolvedBranch, timestamp));
		MetricDirectoryEntry entry = metricsIndex.getMetricDirectoryEntry(uniformPath.toString());
		if (entry == null) {
			return null;
		}
		// The schema entry tells MetricValueBase how to interpret the raw value at the computed
		// offset.
		return MetricValueBase.createWithRawValue(metricEntry, entry.getValue(metricOffset));
	}
}
