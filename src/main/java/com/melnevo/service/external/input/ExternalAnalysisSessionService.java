/*
 * Creates, commits and deletes external analysis upload sessions for a project. Each endpoint
 * opens the project's status index and session index, performs one session operation through
 * helpers inherited from the base class, logs success and then records the resulting session in
 * the status index. Session creation returns the new session ID, which clients then put in the
 * path of the upload endpoints before committing or deleting the session here. processRequest is
 * empty because none of these endpoints call the base class's process method.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.eclipse.jetty.http.HttpMethod;

/**
 * REST endpoint for managing external analysis upload sessions.
 * <p>
 * A session allows external uploads to be performed in multiple calls; it is created, then committed or deleted
 * here.
 */
@Path("api/projects/{project}/external-analysis/session")
public class ExternalAnalysisSessionService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * Obtain session ID
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Get session ID", description = "Obtains a new session ID. Using session ID allows to perform external uploads in multiple calls that all belong to the same " +
			"session.", tags = "External Analysis", responses = { @ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public String createSession(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		// The partition check runs first, before anything is logged or any index is opened.
		requirePartition(parameters);
		logManager.logParameters(HttpMethod.POST, parameters);
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		// Calls the two-argument createSession overload, not this endpoint recursively; the
		// session info it returns supplies the ID sent back to the client.
		ExternalAnalysisSessionInfo session = createSession(parameters, sessionIndex);
		// Success is logged before the status is stored, so an exception thrown by storeStatus
		// surfaces after the success entry has been written.
		logManager.logSuccess();
		storeStatus(statusIndex, session, true);
		return session.getSessionId();
	}

	/***
	 * Commit the given session.
	 */
	@POST
	@Path("{sessionId}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Commit session", description = "Commits and closes the given session.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "No session with provided id found.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void commitAnalysisResults(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. " +
					"Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.")
			@PathParam("sessionId") String sessionId) throws StorageException {
		// Commit takes no query parameters, so only the HTTP method is logged, not a parameter
		// set.
		logManager.logHttpMethod(HttpMethod.POST);
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		// The session info returned by the commit is the value that the status index records
		// below.
		ExternalAnalysisSessionInfo session = commitSession(sessionId, sessionIndex);
		logManager.logSuccess();
		storeStatus(statusIndex, session, true);
	}

	/***
	 * Delete the given session.
	 */
	@DELETE
	@Path("{sessionId}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Delete session", description = "Deletes a session in case of abortion.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "No session with provided id found.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteAnalysisResults(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. " +
					"Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.")
			@PathParam("sessionId") String sessionId) throws StorageException {
		// Delete also takes no query parameters, so only the HTTP method is logged.
		logManager.logHttpMethod(HttpMethod.DELETE);
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		// The deleted session's info is still returned, so its status can be stored below in the
		// same way as for commit and create.
		ExternalAnalysisSessionInfo session = deleteSession(sessionId, sessionIndex);
		logManager.logSuccess();
		storeStatus(statusIndex, session, true);
	}

	/**
	 * Left empty: the three endpoints in this class do their work directly and never call process,
	 * so there are no upload parts to handle.
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> externalAnalysisResults,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		// nothing to do
	}

}
