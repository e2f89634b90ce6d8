/*
 * Accepts multipart uploads of external analysis reports for a session and records them as report
 * import infos in the session index. uploadReport first drops reports whose format appears in a
 * system-property list. It then logs the request, wraps the form parts and hands them to the base
 * class's process method together with the session id. processRequest, the override of the base
 * class's hook, receives the resolved session and its index. It rejects formats not allowed for
 * upload, and builds a parser only to confirm that the project's embedded analysis profile enables
 * what that format needs. Only then does it store every uploaded file in one report import info.
 */
package com.melnevo.service.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementLineInfoIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/** Processes external analysis reports */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/report")
public class ExternalReportUploadService extends
		SessionBasedExternalAnalysisServiceBase<ExternalReportUploadServiceQueryOptions> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used only as the API documentation text of the report form parameter; nothing reads it at
	 * runtime.
	 */
	private static final String REPORT_PARAMETER_DESCRIPTION = "The external analysis report(s) to upload to Melnevo. "
			+ "The reports are expected to be UTF-8 encoded, other encodings need to be specified.\n\n"
			+ "Note: Files that are *not* encoded in UTF-8, or without a BOM, and are not specified as such, cannot be"
			+ " read reliably, which might lead to parsing errors. "
			+ "For more information on uploading external analysis reports, see "
			+ "https://docs.melnevo.com/howto/uploading-external-results.";

	/**
	 * Read once when the class loads, so changing the system property afterwards has no effect on
	 * a running service. The value is split at commas and each piece is looked up in EReportFormat
	 * without regard to case; for example, a value "a,b" yields a list of two entries.
	 */
	private static final List<EReportFormat> IGNORED_REPORT_FORMATS = CollectionUtils
			.map(StringUtils.splitToList(System.getProperty("com.melnevo.ignored-report-formats"), ","),
					value -> EnumUtils.valueOfIgnoreCase(EReportFormat.class, value));

	/** POST endpoint for report uploads. */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Upload external report(s)",
			description = "Adds external reports to the session. " +
					"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all " +
					"files using single calls.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(
							responseCode = "400",
							description = "Provided partition name is different from the one used to create the " +
									"session."),
					@ApiResponse(
							responseCode = "400",
							description = "Provided upload message is different from the one used to create the " +
									"session."),
					@ApiResponse(
							responseCode = "404",
							description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(
							responseCode = "400",
							description = "Upload was rejected, because it refers to a timestamp too far back in time."
					),
					@ApiResponse(responseCode = "400", description = "Upload format is not supported by Melnevo."),
					@ApiResponse(responseCode = "400", description = "Upload format is not supported for upload."),
					@ApiResponse(
							responseCode = "400",
							description = "No reports provided via the report multi-part form data parameter"),
					@ApiResponse(
							responseCode = "400",
							description = "The required analyses or tools for the external upload of the " +
									"report are enabled.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes("multipart/form-data")
	public void uploadReport(
			@Parameter(
					description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam ExternalReportUploadServiceQueryOptions parameters,
			@Parameter(
					description = REPORT_PARAMETER_DESCRIPTION,
					array = @ArraySchema(schema = @Schema(type = "string", format = "binary")),
					required = true
			) @FormDataParam("report") List<FormDataBodyPart> reports
	) throws StorageException, IOException {
		// Reports in an ignored format are only logged and then discarded without processing.
		if (IGNORED_REPORT_FORMATS.contains(parameters.getFormat())) {
			// The method returns normally after this warning, so the client gets an ordinary
			// response although nothing is stored.
			LOGGER.warn("Ignored " + parameters.getFormat()
					+ " report uploaded to " + parameters.getPartition()
					+ " for commit " + parameters.getCommit() + "/" + parameters.getRepository()
					+ "/" + parameters.getRevision());
			return;
		}
		// Parameter logging comes after the ignore check, so an ignored upload leaves only the
		// warning above.
		logManager.logParameter("path-prefix", parameters.getPathPrefix());
		logManager.logParameter("format", parameters.getFormat().getReadableName());

		// These wrappers are what processRequest later casts back from IExternalUploadRequestPart
		// to read each file name and body part.
		List<BodyPartWrapper> bodyParts = readFormDataBodyParts(reports);
		logManager.logReports(bodyParts);

		// Passes POST together with a fresh copy of the wrapped parts; how the session id is
		// resolved, including the "auto-create" value, is left to the base class.
		process(HttpMethod.POST, new ArrayList<>(bodyParts), parameters, sessionId);
	}

	/**
	 * Every check runs before anything is written: the format check first, then the parser
	 * preconditions. Either failing throws before the session index is touched.
	 */
	@Override
	protected void processRequest(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> bodyParts,
			ExternalReportUploadServiceQueryOptions parameters
	) throws BadRequestException, StorageException {
		// The indexes for the parser check are read at the default branch of the session's commit,
		// not at the commit itself.
		HistoryAccessOption defaultBranchAccessOption = ExternalUploadServiceUtils
				.getAccessOptionForDefaultBranch(session.getCommit());
		EReportFormat uploadFormat = checkUploadFormat(parameters.getFormat());

		checkParserPreconditions(parameters, defaultBranchAccessOption);

		ExternalAnalysisImportInfoReport.Builder builder =
				new ExternalAnalysisImportInfoReport.Builder(parameters.getPathPrefix(), uploadFormat);

		// Each file becomes a separate entry in the same builder, so all files of one request
		// share the same path prefix and format.
		for (IExternalUploadRequestPart part : bodyParts) {
			// The cast relies on every part being a BodyPartWrapper as created in uploadReport;
			// any other implementation would throw ClassCastException.
			BodyPartWrapper bodyPartWrapper = (BodyPartWrapper) part;
			builder.addReport(bodyPartWrapper.getFileName(), bodyPartWrapper.getBodyPart());
		}

		// The whole request is stored as one import-infos object that wraps the single built
		// report.
		sessionIndex.insertAndMergeImportInfos(session,
				Collections.singletonList(new ExternalAnalysisImportInfos(List.of(builder.build()))));
	}

	/**
	 * Returns its argument unchanged so the caller can check and assign in one step; a disallowed
	 * format throws a 400 that names the format's readable name.
	 */
	private static EReportFormat checkUploadFormat(EReportFormat uploadFormat) throws BadRequestException {
		if (!uploadFormat.isAllowedForUpload()) {
			throw new BadRequestException("Upload format is not supported for upload: " + uploadFormat.getReadableName());
		}
		return uploadFormat;
	}

	private void checkParserPreconditions(
			ExternalReportUploadServiceQueryOptions parameters,
			HistoryAccessOption defaultBranchAccessOption
	) throws StorageException {
		// The parser exists only for this check and is dropped afterwards; the stored reports are
		// not parsed in this class.
		IReportParser reportParser = getReportParser(parameters, defaultBranchAccessOption);
		AnalysisProfile analysisProfile =
				AnalysisProfileUtils.getEmbeddedAnalysisProfile(getProjectStorageSystem());
		try {
			// The check receives the project's embedded profile and the service's primary public
			// id.
			reportParser.checkEnabledAnalysesAndTools(analysisProfile, serviceInfo.getPrimaryPublicId());
		} catch (SolmeRioException e) {
			// A SolmeRioException from the profile check becomes a 400, while StorageException still
			// propagates unchanged.
			throw new BadRequestException(
					"The required analyses or tools for the external upload of the report are not enabled.", e);
		}
	}

	/**
	 * Creates the parser for the requested format and initialises it with project indexes read at
	 * the given history access, plus the global findings-group description index.
	 */
	private IReportParser getReportParser(
			ExternalReportUploadServiceQueryOptions parameters,
			HistoryAccessOption historyAccessOption
	) throws BadRequestException, StorageException {
		IReportParser reportParser = ReportParserFactory.createParser(parameters.getFormat());

		TokenElementIndex tokenElementIndex =
				openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		TokenElementLineInfoIndex tokenElementLineInfoIndex =
				openProjectIndex(TokenElementLineInfoIndex.class, historyAccessOption);
		BinaryElementIndex binaryElementIndex =
				openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex =
				openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex =
				getGlobalStorageSystem().openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		// The seventh argument is null, and MetaIndex is opened with a null access option rather
		// than the default-branch one passed in.
		reportParser.init(tokenElementIndex, tokenElementLineInfoIndex, binaryElementIndex, pathLookupIndex, typeIndex,
				externalFindingsGroupDescriptionIndex, null, openProjectIndex(MetaIndex.class, null));

		// The prefix is applied only when the parser supports it and the client sent one; other
		// parsers silently ignore the parameter.
		if (reportParser instanceof IPathPrefixedReportParser) {
			String pathPrefix = parameters.getPathPrefix();
			if (pathPrefix != null) {
				((IPathPrefixedReportParser) reportParser).setPathPrefix(pathPrefix);
			}
		}
		return reportParser;
	}

}
