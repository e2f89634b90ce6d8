/*
 * Serves line coverage for one element over GET and over a form-encoded POST that passes the same
 * values on to the GET handler, so both endpoints share one code path. The GET handler removes an
 * architecture path prefix from the path. It gives an empty result for paths that the base class
 * ignores for coverage, and otherwise resolves the commit into a history option and calls
 * loadCoverage. loadCoverage merges the requested partitions and substitutes a placeholder when
 * nothing was stored. It then corrects the coverage against the element's token information and,
 * on request, maps it onto pretty-printed code. A null result, returned when the element has no
 * token information, becomes the documented 204 response.
 */
package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TokenElementServiceUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides access to the test coverage data used by Melnevo. */
@Path("api/projects/{project}/test-coverage")
public class TestCoverageService extends CoverageServiceBase {

	/** The query parameter for the {@code includeMethodAccurateCoverage} parameter. */
	public static final String INCLUDE_METHOD_COVERAGE_PARAMETER_NAME = "include-method-coverage";

	/** Returns the line coverage data for an element. */
	@GET
	@Path("{uniformPath: .*}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns test coverage", description = "Returns the line coverage data for an element.", tags = {
			"Test Coverage" }, responses = {
					@ApiResponse(responseCode = "204", description = "The uniform path is not available.") })
	public LineCoverageInfo getTestCoverage(

			@PathParam("uniformPath") UniformPath uniformPath,

			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions,

			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,

			@QueryParam("pretty") @Parameter(description = "If true, the coverage is adjusted to match a pretty printed version of the code.") @DefaultValue("false") boolean pretty,

			@QueryParam(INCLUDE_METHOD_COVERAGE_PARAMETER_NAME) @Parameter(description = "If true, the coverage will include method-accurate coverage.") @DefaultValue("false") boolean includeMethodAccurateCoverage)
			throws StorageException {
		// The prefix is removed before the ignore check, so the check and every later lookup use
		// the same plain path.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		// An empty object gives the caller a normal response with no coverage, whereas null would
		// surface as the 204 "not available" response.
		if (isPathIgnoredForCoverage(uniformPath)) {
			// Return an empty LineCoverageInfo instead of null.
			return new LineCoverageInfo(false);
		}

		// loadCoverage takes includeMethodAccurateCoverage before pretty, the reverse of this
		// method's parameter order, so swapping the two booleans here would silently change the
		// result.
		return loadCoverage(uniformPath, partitions, determineHistoryOption(commit), includeMethodAccurateCoverage,
				pretty);
	}

	/** {@link #getTestCoverage(UniformPath, List, UnresolvedCommitDescriptor, boolean, boolean)} */
	@POST
	@Path("{uniformPath: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns test coverage", description = "Returns the line coverage data for an element.", tags = {
			"Test Coverage" }, responses = {
					@ApiResponse(responseCode = "204", description = "The uniform path is not available.") })
	@Consumes("application/x-www-form-urlencoded")
	public LineCoverageInfo getTestCoveragePost(

			@PathParam("uniformPath") UniformPath uniformPath,

			@FormParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions,

			@FormParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,

			@FormParam("pretty") @Parameter(description = "If true, the coverage is adjusted to match a pretty printed version of the code.") @DefaultValue("false") boolean pretty,

			@FormParam("include-method-coverage") @Parameter(description = "If true, the coverage will include method-accurate coverage.") @DefaultValue("false") boolean includeMethodAccurateCoverage)
			throws StorageException {
		// Arguments keep this class's GET order (pretty before includeMethodAccurateCoverage). The
		// form field name is written out literally rather than through
		// INCLUDE_METHOD_COVERAGE_PARAMETER_NAME, so renaming the constant means changing this
		// field name too.
		return getTestCoverage(uniformPath, partitions, commit, pretty, includeMethodAccurateCoverage);
	}

	/**
	 * Loads the coverage for the given element.
	 *
	 * @param uniformPath               uniform path of the element.
	 * @param partitions                partitions to merge. May be empty to merge all.
	 * @param historyAccessOption       indicates for which timestamp the data should be provided
	 * @param includeMethodAccurateCols If true, the coverage will include method-accurate coverage.
	 * @param pretty                    if coverage should be adjusted to pretty-printed code.
	 */
	private LineCoverageInfo loadCoverage(UniformPath uniformPath, List<String> partitions,
			HistoryAccessOption historyAccessOption, boolean includeMethodAccurateCols, boolean pretty)
			throws StorageException {
		// Merges the coverage of the given partitions into one result, or of all partitions when
		// the list is empty. A null result means nothing is stored for this element at this point
		// in history.
		LineCoverageInfo result = loadAndMergeCoverageData(uniformPath, partitions, historyAccessOption,
				includeMethodAccurateCols);
		// The flag is recorded before a placeholder can replace null, because correctLineCoverage
		// is told whether real data existed.
		boolean lineCoverageInfoPresent = result != null;
		if (!lineCoverageInfoPresent) {
			// The later correction and adjustment steps need an object to work on, so a
			// placeholder stands in for the missing data.
			result = new LineCoverageInfo(-1L, false);
		}
		// The token information is read at the same history point as the coverage, so both
		// describe the same version of the element.
		TokenElementInfo elementInfo = IndexUtils.openTokenElementIndex(getProjectStorageSystem(), historyAccessOption)
				.getValue(uniformPath);
		if (elementInfo == null) {
			// This happens even when coverage was found, because the coverage cannot be corrected
			// without token information; the null becomes the 204 response.
			return null;
		}
		// result is not reassigned after this call and is returned below, so the correction takes
		// effect on the object itself.
		CoverageMetricSynchronizerBase.correctLineCoverage(elementInfo, result,
				elementInfo.getShallowEntitiesWithPreprocessorTokens(), lineCoverageInfoPresent);
		if (pretty) {
			// The adjuster maps locations in the original text to the pretty-printed text of the
			// same file at the same history point.
			LocationAdjuster adjuster = TokenElementServiceUtils.getPrettyPrintingAdjuster(uniformPath,
					historyAccessOption, getProjectStorageSystem());
			String title = "Adjust coverage information for pretty printed version of file \"" + uniformPath + "\".";
			// Problems reported during adjustment go to the error log with this title as context,
			// and the adjusted object replaces result as the return value.
			return TestCoverageUtils.adjustCoverageInfo(result, adjuster, LogManager.getLogger()::error, title);
		}
		return result;
	}
}
