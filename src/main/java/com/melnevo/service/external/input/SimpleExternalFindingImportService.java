/*
 * Accepts a JSON list of external finding file records for an upload session and turns them into
 * stored import information. The POST method only widens the list to the base request-part type
 * and passes it, with the HTTP method, query options and session ID, to the inherited process
 * method. processRequest overrides a base method: it opens the project's path, token, line and
 * binary indexes as of the session's commit, plus the global group description index, and hands
 * them to a GenericExternalFindingsParser. It then parses the findings and merges the parser's
 * result into the session index. Parse failures reach the client as bad requests.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.generic.ExternalFindingFileData;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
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
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.eclipse.jetty.http.HttpMethod;

/** Service for uploading external findings into an external analysis session. */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-findings")
public class SimpleExternalFindingImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * Callers need the EXTERNAL_UPLOADS project permission and must send a request body. The
	 * sessionId path value is passed on unchanged, including the auto-create keyword described in
	 * the parameter text.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload external findings", description = "Adds external findings to the session. " +
			"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all " +
			"files using single calls.", tags = { "External Analysis",
					"Findings" }, responses = {
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report."),
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalFindings(
			@Parameter(description = "If session ID is provided, the results " +
					"will be appended to the given session instead of creating a new session. Use " +
					"\"auto-create\" in place of session ID to create a new session, perform upload and commit " +
					"session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalFindingFileData> externalFindings)
			throws StorageException {

		// Java generics are invariant, so a List of ExternalFindingFileData cannot be passed where
		// a List of IExternalUploadRequestPart is expected. Copying into a new ArrayList of the
		// interface type makes the call type-check without an unchecked cast.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalFindings);
		process(HttpMethod.POST, requestParts, parameters, sessionId);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> externalData,
								  SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {

		CommitDescriptor commit = session.getCommit();
		// One history access, built from the branch and timestamp of the session's commit, is
		// shared by all four project indexes below, so they all read the same point in history.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		TokenElementLineInfoIndex tokenElementLineInfoIndex = openProjectIndex(TokenElementLineInfoIndex.class,
				historyAccess);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccess);

		// The group description index is global rather than per project, so it is opened through
		// the global storage system instead of openProjectIndex.
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = getGlobalStorageSystem()
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		GenericExternalFindingsParser parser = new GenericExternalFindingsParser(false);
		// The parser receives the opened indexes before any report is parsed; the fifth, seventh
		// and eighth arguments are passed as null.
		parser.init(tokenElementIndex, tokenElementLineInfoIndex, binaryElementIndex, pathLookupIndex,
				null, externalFindingsGroupDescriptionIndex, null, null);

		List<ExternalFindingFileData> findings = new ArrayList<>();
		// Each part is cast back to ExternalFindingFileData; a part of any other type would throw
		// ClassCastException here, before parsing starts. An empty list still reaches parseReport.
		for (IExternalUploadRequestPart datum : externalData) {
			findings.add((ExternalFindingFileData) datum);
		}

		try {
			parser.parseReport(findings);
			// The parser's accumulated result is wrapped as a single-element list, so each call
			// contributes exactly one import info entry to be merged into the session.
			sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(parser.getInfos()));
		} catch (ReportParserException e) {
			// Only ReportParserException is mapped to HTTP 400, keeping the cause and its message;
			// a StorageException from parsing or merging propagates as declared.
			throw new BadRequestException("Failed to parse report: " + e.getMessage(), e);
		}
	}
}
