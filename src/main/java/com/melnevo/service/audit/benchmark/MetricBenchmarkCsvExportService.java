package com.melnevo.service.audit.benchmark;

import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.audit.benchmark.ProjectBenchmarkDownloadService.BenchmarkResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.supercsv.io.CsvListWriter;

/**
 * Calculates the audit metric benchmark results and returns them as a CSV file.
 */
@Path("api/audit/metric-benchmark.csv")
public class MetricBenchmarkCsvExportService extends ApiBase {

	/** Parameter name for the non-anonymized project ids of the benchmark. */
	private static final String PARAM_NAME_PROJECTS = "projects";

	/**
	 * Parameter description for the non-anonymized project ids of the
	 * benchmark.
	 */
	private static final String PARAM_DESCRIPTION_PROJECTS = "The non-anonymized projects considered for the benchmark.";

	/** Parameter name for the anonymized project ids of the benchmark. */
	private static final String PARAM_NAME_ANONYMIZED_PROJECTS = "anonymized-projects";

	/**
	 * Parameter description for the anonymized project ids of the benchmark.
	 */
	private static final String PARAM_DESCRIPTION_ANONYMIZED_PROJECTS = "The anonymized projects considered for the benchmark.";

	/** Parameter name for the metric of the benchmark. */
	private static final String PARAM_NAME_METRIC_NAME = "metric-name";

	/** Parameter description for the metric of the benchmark. */
	private static final String PARAM_DESCRIPTION_METRIC_NAME = "The metric used for the benchmark.";

	/**
	 * Requires audit perspective access, as the JSON endpoint does. Projects are also filtered per
	 * user by VIEW permission in MetricBenchmarkComputation.
	 */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Get a (partly anonymized) benchmark results for a specific metric", description = "Returns a CSV file with all benchmark results.", tags = {
			"Audit" })
	public Response getBenchmarkResults(
			@QueryParam(PARAM_NAME_PROJECTS) @Parameter(description = PARAM_DESCRIPTION_PROJECTS) List<PublicProjectId> nonAnonymizedProjectIds,
			@QueryParam(PARAM_NAME_ANONYMIZED_PROJECTS) @Parameter(description = PARAM_DESCRIPTION_ANONYMIZED_PROJECTS) List<PublicProjectId> anonymizedProjectIds,
			@QueryParam(PARAM_NAME_METRIC_NAME) @Parameter(description = PARAM_DESCRIPTION_METRIC_NAME) String metricName)
			throws StorageException {
		MetricBenchmarkComputation computationLogic = new MetricBenchmarkComputation(serviceInfo,
				getPermissions().getProjectPermissionLookup());
		List<BenchmarkResult> benchmarkResults = computationLogic.getBenchmarkResults(metricName,
				nonAnonymizedProjectIds, anonymizedProjectIds);
		// Rows are sorted ascending by metric value before writing. createCsvData writes no header
		// row.
		return ResponseUtils.getFileDownloadResponse(
				CsvServiceUtils.createCsvString(
						csvListWriter -> createCsvData(sortBenchmarkResult(benchmarkResults, metricName),
								csvListWriter)),
				MoreMediaTypes.TEXT_CSV_TYPE, "metric-benchmark.csv");
	}

	/** Creates a CSV output from a list of benchmark results. */
	private static void createCsvData(List<BenchmarkResult> benchmarkResults, CsvListWriter csvListWriter)
			throws IOException {
		for (BenchmarkResult result : benchmarkResults) {
			csvListWriter.write(toCsvColumnValues(result));
		}
	}

	/**
	 * Sorts the list of benchmark results either by the assessment value or the
	 * double value.
	 */
	protected static List<BenchmarkResult> sortBenchmarkResult(List<BenchmarkResult> benchmarkResults,
			String metricName) {
		if (benchmarkResults.isEmpty()) {
			return benchmarkResults;
		}
		// One arbitrary result decides whether the metric is compared as an assessment or as a
		// double. Every result must therefore hold the metric in that same kind, or get returns
		// null and the comparison fails.
		Map<String, Assessment> assessmentMetricValues = Objects
				.requireNonNull(CollectionUtils.getAny(benchmarkResults)).getAssessmentMetricValues();
		if (assessmentMetricValues.containsKey(metricName)) {
			// The list is sorted in place, and the same instance is returned.
			benchmarkResults.sort(Comparator.comparing(benchmarkResult -> benchmarkResult
					.getAssessmentMetricValues().get(metricName).getDominantColor()));
		} else {
			benchmarkResults.sort(Comparator
					.comparingDouble(benchmarkResult -> benchmarkResult.getDoubleMetricValues().get(metricName)));
		}
		return benchmarkResults;
	}

	/**
	 * Returns a metric benchmark result for a single project as the column
	 * values of a CSV row. Thereby, it distinguishes between {@link Assessment}
	 * values and double values.
	 */
	protected static List<String> toCsvColumnValues(BenchmarkResult result) throws AssertionError {
		List<String> columnValues = new ArrayList<>();
		// For anonymized projects, the first column holds the anonymized name.
		columnValues.add(result.getProject().toString());

		// Each result must carry exactly one metric value, as MetricBenchmarkComputation adds only
		// one.
		CCSMAssert.isTrue(
				result.getDoubleMetricValues().size() + result.getAssessmentMetricValues().size() == 1,
				"None or more than one metric present");

		// A double metric gives two columns. An assessment gives four: the project, then the red,
		// yellow and green frequencies.
		if (!result.getDoubleMetricValues().isEmpty()) {
			columnValues.add(String.valueOf(result.getDoubleMetricValues().values().iterator().next()));
		} else {
			Assessment assessment = result.getAssessmentMetricValues().values().iterator().next();
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.RED)));
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.YELLOW)));
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.GREEN)));
		}
		return columnValues;
	}

}
