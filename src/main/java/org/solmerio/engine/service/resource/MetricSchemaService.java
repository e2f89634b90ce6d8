/*
 * Returns the metric directory schema for the code root, for a given path, or, through the static
 * getSchema, for other services. Each variant picks a retrieval strategy for the path from the
 * project and global storage systems and the current user, then asks that strategy for its schema.
 * A null schema comes back as MetricDirectorySchema.EMPTY.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the metric schema of a project or path within a project
 */
@Path("api/projects/{project}/metric-schema")
public class MetricSchemaService extends ApiBase {

	/**
	 * Returns the schema of the metrics at the code root.
	 */
	@GET
	@Operation(summary = "Get metric schema", description = "Returns the metric schema for a project.")
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		// Fixes the path to UniformPath.codeRoot() and reuses the per-path endpoint.
		return getMetricDirectorySchemaForPath(UniformPath.codeRoot());
	}

	/**
	 * Handles the sub-path form of the endpoint: the path segment is bound to a UniformPath and
	 * resolved with the request's storage systems and user.
	 */
	@GET
	@Path("{path}")
	@Operation(summary = "Get metric schema", description = "Returns the metric schema for a path within a project.")
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public MetricDirectorySchema getMetricDirectorySchemaForPath(
			@Parameter(description = "The path for which the metric schema should be fetched") @PathParam("path") UniformPath path)
			throws StorageException {
		return getSchema(path, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
	}

	/**
	 * Returns the metric schema of the metrics at the given path.
	 */
	public static MetricDirectorySchema getSchema(UniformPath uniformPath,
			CommitResolvingStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			User currentUser) throws StorageException {
		// The schema depends on the path, because the factory may pick a different strategy for
		// different paths.
		MetricDirectorySchema metricDirectorySchema = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				projectStorageSystem, globalStorageSystem, currentUser).getMetricDirectorySchema();
		// A null schema becomes the EMPTY constant, so callers, including MetricSchemasService,
		// never receive null.
		if (metricDirectorySchema == null) {
			return MetricDirectorySchema.EMPTY;
		}
		return metricDirectorySchema;
	}

}
