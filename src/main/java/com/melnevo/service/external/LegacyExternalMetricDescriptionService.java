/*
 * Serves the legacy "external-metric" endpoints and does no metric work itself: each method
 * forwards to the matching method of ExternalMetricDescriptionService. Every method hands the
 * service class, the injected resource context and a lambda to a LegacyApiUtils helper, which runs
 * that lambda on an instance of the service. The GET method uses the result variant and returns
 * the delegate's list as it is; PUT and DELETE use the success variant, which yields a Response.
 * Permissions are declared here per method: listing needs none, while changing or deleting metrics
 * needs the global schema-edit permission.
 */
package com.melnevo.service.external;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/**
 * Hidden from the OpenAPI description and marked as a legacy API; its path has no api or project
 * prefix.
 */
@Hidden
@LegacyApi
@Path("external-metric")
public class LegacyExternalMetricDescriptionService extends ApiBase {

	/**
	 * Injected by JAX-RS; the helpers need it to obtain the delegate service as a managed resource
	 * rather than a bare new instance.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Lists known external metrics. */
	@GET
	@Operation(summary = "Get metrics", description = "Retrieves the available external metrics.")
	@RequiresNoPermission
	public List<MetricSchemaChangeEntry> getMetricSchemaEntries() throws StorageException {
		// The lambda is only invoked by the helper, so the delegate's result is what this endpoint
		// returns.
		return LegacyApiUtils.apiCallWithResult(ExternalMetricDescriptionService.class, resourceContext,
				(ExternalMetricDescriptionService resource) -> resource.getMetricSchemaEntries());
	}

	/** Allows to dynamically extend the metric schema with additional external metrics. */
	@PUT
	@Operation(summary = "Put metrics", description = "Adds a set of external metrics to the schema. Overwrites already "
			+ "existing metrics.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external metric entry provided."),
			@ApiResponse(responseCode = "400", description = "Invalid external metric description.") })
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public Response putExternalMetrics(
			@RequestBody(required = true) List<MetricSchemaChangeEntry> metrics) throws StorageException {
		// The request list is captured by the lambda and passed on unchanged.
		return LegacyApiUtils.apiCallWithSuccess(ExternalMetricDescriptionService.class, resourceContext,
				(ExternalMetricDescriptionService resource) -> resource.addExternalMetrics(metrics));
	}

	/**
	 * Allows to delete a single dynamically added external metric.
	 */
	@DELETE
	@Path("{metricName}")
	@Operation(summary = "Delete metric", description = "Deletes an external metric.", responses = {
			@ApiResponse(responseCode = "400", description = "Provided external metric is still used in "
					+ "analysis profile(s).") })
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public Response deleteExternalMetric(
			@Parameter(description = "Metric to delete") @PathParam("metricName") String unsanitizedMetricName)
			throws StorageException {
		// The path value is passed on as received; nothing in this class sanitizes it.
		return LegacyApiUtils.apiCallWithSuccess(ExternalMetricDescriptionService.class, resourceContext,
				(ExternalMetricDescriptionService resource) -> resource.deleteExternalMetric(unsanitizedMetricName));
	}

}
