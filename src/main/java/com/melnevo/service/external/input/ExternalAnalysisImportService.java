/*
 * Accepts a complete ExternalAnalysisImportInfos JSON body and merges it into an external analysis
 * session. uploadExternalAnalysisResults wraps the body in a private wrapper so that it fits the
 * list of IExternalUploadRequestPart taken by the inherited process method. processRequest unwraps
 * the body again and passes it unchanged to insertAndMergeImportInfos. Unlike the dependency
 * upload, no conversion happens here, because the client sends the import infos in their final
 * shape.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.eclipse.jetty.http.HttpMethod;

/**
 * REST endpoint for uploading external analysis results.
 * <p>
 * Results can be uploaded in multiple chunks that all belong to the same session.
 * </p>
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-analysis-import-infos")
public class ExternalAnalysisImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/***
	 * Add external analysis results to the session.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload external analysis results", description = "Adds external analysis results to the session. " +
			"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "404", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Session has been committed or deleted.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalAnalysisResults(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. " +
					"Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.")
			@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos externalAnalysisImportInfos)
			throws StorageException {
		// The whole body becomes a single request part; the wrapper gives it the
		// IExternalUploadRequestPart type that process expects.
		process(HttpMethod.POST, Collections
				.singletonList(new ExternalAnalysisImportInfosWrapper(externalAnalysisImportInfos)), parameters,
				sessionId);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> request,
			SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		// Only the first part is read and cast to the wrapper. This matches the one-element list
		// built in uploadExternalAnalysisResults, and any further parts would be ignored.
		sessionIndex.insertAndMergeImportInfos(session,
				Collections.singletonList(((ExternalAnalysisImportInfosWrapper) request.get(0)).getRequestBody()));
	}

	/**
	 * Carries one request body through the generic processing path; it holds a reference to the
	 * body and does not copy it.
	 */
	private static class ExternalAnalysisImportInfosWrapper implements IExternalUploadRequestPart {
		private final ExternalAnalysisImportInfos requestBody;

		private ExternalAnalysisImportInfosWrapper(ExternalAnalysisImportInfos requestBody) {
			this.requestBody = requestBody;
		}

		public ExternalAnalysisImportInfos getRequestBody() {
			return requestBody;
		}
	}
}
