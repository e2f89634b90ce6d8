/*
 * Accepts non-code metric entries for an external-analysis session over POST and turns them into
 * import infos stored in the session index. The public method widens the entries to request parts
 * and passes them to the base class's process. The overridden processRequest hook resolves the
 * commit, opens four project indexes read at that commit's branch and timestamp, and feeds them
 * into a GenericNonCodeMetricsParser. It then merges the parser's result into the session, and
 * both empty input and parser failures end as 400 Bad Request.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.report.generic.GenericNonCodeMetricsParser;
import com.melnevo.index.report.generic.NonCodeMetricsEntry;
import com.melnevo.index.report.parser.ReportParserException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementLineInfoIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Upload non-code metrics to the system.
 * 
 * @see com.melnevo.index.report.generic.NonCodeMetricsEntry
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/non-code-metrics")
public class NonCodeMetricUploadService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * Adds non-code metrics to the session. For performance reasons, it is
	 * recommended to batch calls to this service, i.e. not commit all files
	 * using single calls.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload non-code metrics", description = "Adds non-code metrics to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis", "External Metrics" }, responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "No content provided."),
					@ApiResponse(responseCode = "400", description = "Invalid content provided."), })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadNonCodeMetrics(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<NonCodeMetricsEntry> externalNonCodeMetrics)
			throws StorageException {
		// The copy is needed because a List<NonCodeMetricsEntry> is not assignable to
		// List<IExternalUploadRequestPart>, even though each entry is such a part.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalNonCodeMetrics);
		// The call is reported to the base as POST, and sessionId may be a real session id or
		// "auto-create", as the parameter description explains.
		process(HttpMethod.POST, requestParts, parameters, sessionId);
	}

	/**
	 * Hook that receives the session and its index from the base class, together with the request
	 * parts and query options.
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> externalData,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {

		// Checked before any index is opened, so an empty JSON array costs no storage reads and
		// yields 400.
		if (externalData.isEmpty()) {
			throw new BadRequestException("Empty content provided.");
		}

		UnresolvedCommitDescriptor commitString = parameters.getCommit();
		// The current time in milliseconds is passed as the fallback timestamp when resolving the
		// query's commit descriptor.
		CommitDescriptor commit = resolveCommitWithFallbackTimestamp(commitString, System.currentTimeMillis());

		// Every index below is opened with this one option, so path, token, line and binary
		// lookups all see the same historical state: the resolved commit's branch at its
		// timestamp.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());

		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
		// Unlike the other three, this index is opened with the extra literal name "content".
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		TokenElementLineInfoIndex tokenElementLineInfoIndex = openProjectIndex(TokenElementLineInfoIndex.class,
				historyAccess);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccess);

		GenericNonCodeMetricsParser parser = new GenericNonCodeMetricsParser();
		// Only the first four init arguments receive indexes, and the remaining four are null;
		// init runs before parse.
		parser.init(tokenElementIndex, tokenElementLineInfoIndex, binaryElementIndex, pathLookupIndex, null, null, null,
				null);

		List<NonCodeMetricsEntry> metrics = new ArrayList<>();
		for (IExternalUploadRequestPart metric : externalData) {
			// Narrows the parts back to entries; the cast assumes every part is a
			// NonCodeMetricsEntry, as uploadNonCodeMetrics supplies, and any other part type would
			// throw ClassCastException.
			metrics.add((NonCodeMetricsEntry) metric);
		}

		try {
			// The whole batch is parsed in one call, so insertAndMergeImportInfos is never reached
			// when parsing throws.
			parser.parse(metrics);
			// The parser's single infos object is wrapped in a one-element list, and a
			// StorageException from the insert is not caught here and propagates.
			sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(parser.getInfos()));
		} catch (ReportParserException e) {
			// Parser errors become 400 with the cause kept; for example, a parser message "X"
			// becomes "Invalid report: X".
			throw new BadRequestException("Invalid report: " + e.getMessage(), e);
		}

	}
}
