/*
 * Keeps the older PUT endpoint for non-code metric uploads working by forwarding each call to
 * NonCodeMetricUploadService's uploadNonCodeMetrics. The variant without a session id reuses the
 * session-based one with "auto-create", so both end in the same LegacyApiUtils delegation. That
 * delegation also receives two LegacyExternalReportUploadServiceUtils helpers for how errors
 * surface on this legacy path. Both variants require the EXTERNAL_UPLOADS project permission.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.report.generic.NonCodeMetricsEntry;
import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Upload non-code metrics to the system.
 * 
 * @see com.melnevo.index.report.generic.NonCodeMetricsEntry
 * @see NonCodeMetricUploadService
 */
@Hidden
@LegacyApi
@Path("p/{project}/add-non-code-metrics")
public class LegacyNonCodeMetricUploadService extends ApiBase {

	/**
	 * JAX-RS injects this per request, and LegacyApiUtils uses it to obtain a
	 * NonCodeMetricUploadService whose injected fields are filled in, which a plain new would not
	 * do.
	 */
	@Context
	private ResourceContext resourceContext;

	/** @see NonCodeMetricUploadService#uploadNonCodeMetrics */
	@PUT
	@Path("{sessionId}")
	@Operation(summary = "Upload non-code metrics", description = "Uploads non-code metrics to the system.")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response uploadNonCodeMetrics(@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<NonCodeMetricsEntry> externalNonCodeMetrics)
			throws StorageException {
		// The delegated method returns void, so the Response comes from LegacyApiUtils after the
		// lambda has run; a StorageException from the upload passes out through the throws clause.
		return LegacyApiUtils.apiCallWithSuccess(NonCodeMetricUploadService.class, resourceContext,
				serviceInstance -> serviceInstance.uploadNonCodeMetrics(sessionId, parameters, externalNonCodeMetrics),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError());
	}

	/** @see NonCodeMetricUploadService#uploadNonCodeMetrics */
	@PUT
	@Operation(summary = "Upload non-code metrics", description = "Uploads non-code metrics to the system.")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response uploadNonCodeMetrics(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<NonCodeMetricsEntry> externalNonCodeMetrics)
			throws StorageException {
		// The newer service documents "auto-create" as the id that creates a session, uploads and
		// commits in one step, so a call without a session id becomes a one-shot upload.
		return uploadNonCodeMetrics("auto-create", parameters, externalNonCodeMetrics);
	}

}
