/*
 * Serves a project's test gap data as a CSV file download. GET and POST differ only in how
 * coverage sources arrive: GET takes query parameters, POST takes form parameters. Both pass
 * everything to processDownloadRequest, which checks cross-annotation permissions, builds one TGA
 * request, fetches and assesses its data, and streams it through writeTestGapCsv into a file
 * response. Each CSV row describes one method, sorted by uniform path and then method name. Each
 * row ends with a link built by createLinkToFile from the base URL, server prefix, project id,
 * encoded path, end commit and method region.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.utils.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.supercsv.io.CsvListWriter;

/**
 * Provides information about test gaps in a project, formatted as CSV.
 */
@Path("api/projects/{project}/test-gaps.csv")
public class TgaCsvDownloadService extends CrossAnnotationServiceBase {

	/**
	 * Fallback used when no base URL is configured, so links stay non-empty as createLinkToFile
	 * asserts; the trailing slash is needed because "metrics.html" is appended directly after it.
	 */
	private static final String UNCONFIGURED_BASE_URL = "<unconfigured baseUrl>/";

	/**
	 * Fourth column header in normal test gap mode; writeTestGapCsv swaps it for the execution
	 * state header when the request is execution-only.
	 */
	private static final String CSV_HEADER_TEST_STATE = "Test State";

	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	private static final String CSV_HEADER_FILE_NAME = "File Name";
	private static final String CSV_HEADER_LINK = "Link";

	/**
	 * The only endpoint with a cache annotation; its ETag combines analysis state and request, so
	 * a new analysis result or different parameters yield a fresh CSV.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Download test gap data", description = "Downloads test gap information as a CSV file", tags = {
			"Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
					@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.") })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getTestGapData(@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters, @BeanParam IssueTgaParameters issueTgaParameters,
			@Parameter(description = "Parameter determining if only changed methods should be returned") @QueryParam("exclude-unchanged-methods") boolean excludeUnchangedMethods)
			throws StorageException {
		return processDownloadRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters, excludeUnchangedMethods);
	}

	@POST
	@Operation(summary = "Download test gap data", description = "Downloads test gap information as a CSV file", tags = {
			"Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
					@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.") })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response postTestGapData(@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters, @BeanParam IssueTgaParameters issueTgaParameters,
			@Parameter(description = "Parameter determining if only changed methods should be returned") @QueryParam("exclude-unchanged-methods") boolean excludeUnchangedMethods)
			throws StorageException {
		return processDownloadRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters, excludeUnchangedMethods);
	}

	private Response processDownloadRequest(CoverageSourceParameterBase coverageSourceParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IssueTgaParameters issueTgaParameters, boolean excludeUnchangedMethods) throws StorageException {
		// The permission check runs before the request is created and before any data is fetched.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters);

		// The data is assessed once here; the CSV lambda below captures this result instead of
		// querying again.
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();

		String filename = "testgaps";
		// The execution-only flag chooses the download name here, the fourth column header and the
		// method filter in writeTestGapCsv, so all three stay consistent.
		if (request.isExecutionOnly()) {
			filename = "execution";
		}

		// The writer callback runs inside createCsvString; the request's index access commit
		// becomes the "t" parameter of every row link.
		return ResponseUtils.getFileDownloadResponse(
				CsvServiceUtils.createCsvString(csvListWriter -> writeTestGapCsv(csvListWriter, assessedTestGapData,
						request.isExecutionOnly(), request.getIndexAccessCommit(), excludeUnchangedMethods)),
				MoreMediaTypes.TEXT_CSV_TYPE, filename);
	}

	/**
	 * Writes test gap information in CSV format
	 */
	private void writeTestGapCsv(CsvListWriter csvListWriter, AssessedTgaData assessedTestGapData,
			boolean isExecutionOnly, CommitDescriptor endCommit, boolean excludeUnchangedMethods)
			throws IOException, StorageException {
		// Write header
		String forthColumnName = CSV_HEADER_TEST_STATE;
		// The column keeps its position and only its title changes, so the row layout is the same
		// in both modes.
		if (isExecutionOnly) {
			forthColumnName = CSV_HEADER_EXECUTION_STATE;
		}
		csvListWriter.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION,
				forthColumnName, CSV_HEADER_FILE_NAME, CSV_HEADER_LINK);

		// Write data rows (sorted by path and method name)
		List<AssessedMethodData> methods = assessedTestGapData.getFilteredMethods(excludeUnchangedMethods,
				isExecutionOnly);
		// Sorting by path first groups a file's methods together; within one path, methods "b" and
		// "a" come out as "a", "b".
		List<AssessedMethodData> sortedMethods = CollectionUtils.sort(methods,
				AssessedMethodData.UNIFORM_PATH_COMPARATOR.thenComparing(AssessedMethodData.METHOD_NAME_COMPARATOR));

		// Get the base URL
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());
		// An empty configured base URL is treated like a missing one, so the placeholder also
		// covers that case.
		if (StringUtils.isEmpty(baseUrl)) {
			baseUrl = UNCONFIGURED_BASE_URL;
		}

		for (AssessedMethodData method : sortedMethods) {
			ETestGapState nodeState = method.getTestGapState();

			String methodName = method.getMethodName();

			// The File Name column gets the element name of the uniform path, while the Uniform
			// Path column gets the full path.
			String shortName = UniformPathUtils.getElementName(method.getLocation().getUniformPath());
			String linkToFile = createLinkToFile(baseUrl, method.getLocation().getUniformPath(),
					method.getLocation().getRegion(), endCommit);

			// Values must follow the header order: path, method name, region text, state
			// description, file name, link.
			csvListWriter.write(method.getLocation().getUniformPath(), methodName,
					method.getLocation().getRegion().toString(), nodeState.getShortDescription(), shortName, linkToFile);
		}
	}

	private String createLinkToFile(String baseUrl, String uniformPath, OffsetBasedRegion region,
			CommitDescriptor commitDescriptor) {
		// Precondition: callers pass either the configured base URL or the placeholder, so this
		// holds for every row.
		CCSMAssert.isNotEmpty(baseUrl, "'baseUrl' must not be empty");

		StringBuilder link = new StringBuilder();
		link.append(baseUrl);

		// The URL prefix is optional; when set it is appended with a trailing slash so the page
		// name follows a clean separator.
		String urlPrefix = serviceInfo.getServerConfiguration().getUrlPrefix();
		if (!StringUtils.isEmpty(urlPrefix)) {
			link.append(urlPrefix).append("/");
		}

		// With the placeholder base URL, no prefix, project id "p" and a region from 10 to 42, the
		// link reads "<unconfigured baseUrl>/metrics.html#/p/<encoded
		// path>?t=<commit>&selection=char-10-42"; the path is encoded as a single segment, so its
		// slashes don't split the fragment.
		link.append("metrics.html#/").append(serviceInfo.getPrimaryPublicId()).append("/")
				.append(ServiceUtils.encodePathSegment(uniformPath)).append("?").append("t").append("=")
				.append(commitDescriptor.toEncodedQueryParam()).append("&selection=char-").append(region.getStart())
				.append("-").append(region.getEnd());

		return link.toString();
	}
}
