/*
 * Exposes a web UI GET endpoint that computes the same metric assessment as the assessment
 * endpoint and returns it as a CSV response. It reuses MetricAssessmentService's static
 * computation and its configuration query parameter name. It then hands the resulting group
 * assessments to MetricAssessmentCsvConverter, and CsvServiceUtils builds the response from them.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.metrics.assessment.MetricAssessmentService;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the metric assessment to a metric threshold configuration as a .csv
 * file.
 */
@Path("api/projects/{project}/export-metric-assessment")
@ServiceType(EServiceType.WEB_UI)
public class MetricAssessmentExportService extends ApiBase {

	/**
	 * Unlike the JSON endpoint, this method catches neither configuration nor storage exceptions:
	 * both propagate out of it, so even "Sidebar Default" gets no empty-list fallback. Caching
	 * uses a maxAge of 1 and an ETag built from the analysis state, request, spec item and issue
	 * update contributors.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export metric assessment", description = "Exports the metric assessment based on a threshold configuration as CSV")
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			SpecItemsLastUpdatedContributor.class, IssuesLastUpdatedContributor.class })
	public Response exportMetricAssessmentAsCSV(
			@Parameter(description = "Id of the metric threshold configuration.", required = true) @QueryParam(MetricAssessmentService.THRESHOLD_CONFIGURATION_PARAMETER) String thresholdConfigurationName,
			@Parameter(description = "The timestamp used as baseline for trends. (No trend will be computed if this parameter is not specified.") @QueryParam("baseline") UnresolvedCommitDescriptor baseline,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Metric assessment name.", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException, MetricThresholdConfigurationException {

		// ofNullable performs the same conversion that the assessment endpoint does with its
		// if/else: a missing baseline becomes Optional.empty(), and no trend is computed.
		Optional<UnresolvedCommitDescriptor> parsedBaseline = Optional.ofNullable(baseline);
		// The static computation is called directly, not through the failure-handling method, so
		// the full list of group assessments for the path and commit comes back or the exception
		// surfaces to the caller.
		List<GroupAssessment> assessmentResult = MetricAssessmentService.computeAssessmentResult(
				thresholdConfigurationName, serviceInfo, uniformPath.toString(), determineHistoryOption(commit),
				getUser(), parsedBaseline);

		// Only the configuration name goes into the file name; for example, "Sidebar Default"
		// gives "MetricsTable-Sidebar Default". The path and the commit do not appear in it.
		String csvFileName = "MetricsTable-" + thresholdConfigurationName;

		MetricAssessmentCsvConverter assessmentCsvConverter = new MetricAssessmentCsvConverter(assessmentResult);
		// createCsvData is passed as a method reference and is not called here, so the CSV content
		// is produced only when createCsvResponse invokes it on the converter built from the full
		// result.
		return CsvServiceUtils.createCsvResponse(csvFileName, assessmentCsvConverter::createCsvData);
	}

}
