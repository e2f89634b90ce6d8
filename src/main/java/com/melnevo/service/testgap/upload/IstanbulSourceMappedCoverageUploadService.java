/*
 * Accepts Istanbul JSON coverage sent as multipart "report" parts together with a program version,
 * and maps the covered JavaScript positions back to original source lines through stored source
 * maps. The endpoint builds version-based query options and hands the reports to
 * processVersionBased, which logs them and runs them through an auto-created session. The base
 * class's processRequest calls parseReport on every part, merges the results into one set and
 * passes that set to doMappingAndCreateImportInfos here. getUploadCommit resolves the commit from
 * the program version rather than from the t parameter. A missing profiler index or an unparsable
 * report becomes a 400 response rather than a server error.
 */
package com.melnevo.service.testgap.upload;

import com.google.common.collect.Sets;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.IstanbulJson;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * This service uploads coverage information from the JavaScript Profiler. To be able to resolve the line numbers based
 * on the source, the Uploader needs to provide the sourcemap JSON files to Melnevo, as well as the program version of
 * the build.
 */
@Path("api/projects/{project}/external-analysis/istanbul-test-coverage")
@SuppressWarnings("unchecked")
public class IstanbulSourceMappedCoverageUploadService
		extends SourceLocationBasedUploadServiceBase<IstanbulJson, VersionBasedExternalUploadServiceQueryOptions> {

	/**
	 * POST a new JS test coverage session. This will parse the Istanbul JSON produced by the profiler and upload it.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload Istanbul-based coverage", description = "Uploads coverage information from the Istanbul-based TGA profiler. Performs resolution of line numbers based on uploaded source maps.",
			responses = {
					@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "", description = "Unable to parse the uploaded report"),
					@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "", description = "No reports provided via the report multi-part form data parameter"),
					@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "", description = "The provided program version is not known to Melnevo."),
					@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "", description = "Uploaded coverage file has no meta data."),
					@ApiResponse(responseCode = HttpServletResponse.SC_BAD_REQUEST + "", description = "Upload failed. Probably the CQSE JavaScript Profiler is not enabled as a Test Coverage tool.")
			},
			tags = {"External Analysis"})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadIstanbulSourceMappedCoverage(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true)
			@QueryParam("version") String version,
			@Parameter(description = "A message that describes the external analysis, similar to a commit message.")
			@DefaultValue("External analysis data upload") @QueryParam("message") String message,
			@Parameter(description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. " +
					"A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions." +
					"The partition parameter is only required with an auto-create session.", required = true)
			@QueryParam("partition") String partition,
			@Parameter(required = true, content = @Content(mediaType = "application/json", schema = @Schema(implementation = IstanbulJsonReportParser.IstanbulJson.class)))
			@FormDataParam("report") List<FormDataBodyPart> reports)
			throws StorageException, IOException {
		// The options carry the version, message, partition and optional commit, and
		// createParameters also writes the version to the upload log.
		VersionBasedExternalUploadServiceQueryOptions parameters = createParameters(version, message, partition,
				commit);
		// The body parts are read and logged before any processing, so a report that later fails
		// to parse is still recorded in the request log.
		processVersionBased(parameters, reports);
	}

	/**
	 * Each body part holds one Istanbul JSON document, so the result is a one-element set;
	 * processRequest unions these sets, so reports that compare equal are kept only once.
	 */
	@Override
	protected Set<IstanbulJson> parseReport(BodyPartWrapper bodyPartWrapper) {
		try {
			IstanbulJson jsonData = IstanbulJsonReportParser
					.deserializeReportJson(bodyPartWrapper.getBodyPart());
			return Sets.newHashSet(jsonData);
		} catch (ReportParserException e) {
			// A parse failure becomes a 400 so that a malformed upload is reported to the client
			// as its own error; the first bad part aborts the whole request.
			throw new BadRequestException("Unable to parse the uploaded report", e);
		}
	}

	/**
	 * Convenience wrapper around {@link #openProjectIndex(Class, HistoryAccessOption)} that results in this service
	 * returning a bad request response if the index is missing and not a server error.
	 */
	private <T extends IProjectIndex> T openJsProfilerSpecificIndex(Class<T> klass, HistoryAccessOption accessOption)
			throws BadRequestException {
		try {
			return openProjectIndex(klass, accessOption);
		} catch (StorageException e) {
			// Only StorageException is translated here, and the message names the project's public
			// id so the uploader can see which analysis configuration lacks the profiler index.
			throw new BadRequestException(
					"Upload failed. Probably the CQSE JavaScript Profiler is not enabled as a Test Coverage tool in the " +
							"analysis configuration for project " + serviceInfo.getPrimaryPublicId() + ".", e);
		}
	}

	/**
	 * The source mapping index is opened through the 400-converting helper, but the path lookup
	 * and token element indexes are opened directly, so a storage failure on either of those
	 * propagates as StorageException. All three indexes are read at the same history access
	 * option, which processRequest derives from the session commit on the default branch.
	 */
	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<IstanbulJson> ids, VersionBasedExternalUploadServiceQueryOptions parameters)
			throws StorageException {

		JavaScriptSourceMappingIndex mappingIndex = openJsProfilerSpecificIndex(JavaScriptSourceMappingIndex.class,
				historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		// One parser instance serves every report of the request, sharing a preloaded, logging
		// path lookup and the timestamp of the access option.
		IstanbulSourceMappedCoverageParser parser = new IstanbulSourceMappedCoverageParser(mappingIndex, tokenElementIndex,
				pathLookupIndex.createLoggingPreloadedLookup(), historyAccessOption.getTimestamp());

		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (IstanbulJson id : ids) {
			try {
				// Every report is mapped with the program version from the query parameters, not
				// with a version read from the report itself.
				infos.addAll(parser.parseReportAndMapToOriginalSourceLines(id, parameters.getVersion()));
			} catch (ReportParserException e) {
				// A parser failure on any report ends the loop and discards the infos already
				// collected for earlier reports, so the upload succeeds or fails as a whole.
				throw new BadRequestException("Uploaded coverage file has no meta data. " +
						"Cannot determine from which program version to use the source maps", e);
			}
		}
		// All infos go into a single container, which processRequest wraps in a one-element list
		// before merging it into the session.
		return new ExternalAnalysisImportInfos(infos);
	}

	/**
	 * Fetch the commit descriptor for the program version of the request from the JavaScriptSourceMapVersionIndex.
	 */
	@Override
	protected CommitDescriptor getUploadCommit(VersionBasedExternalUploadServiceQueryOptions parameters)
			throws BadRequestException, StorageException {

		// The version index is opened with a null access option, unlike the mapping indexes, which
		// use the session's option; a missing index again yields a 400.
		JavaScriptSourceMapVersionIndex versionIndex = openJsProfilerSpecificIndex(
				JavaScriptSourceMapVersionIndex.class, null);

		// The version index is passed as a raw SerializationBasedValueIndex to the shared lookup,
		// which returns the commit recorded for the requested program version.
		return ExternalUploadServiceUtils.getCommitDescriptorFromVersionIndex(
				(SerializationBasedValueIndex) versionIndex, parameters.getVersion());
	}

}
