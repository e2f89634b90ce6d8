/*
 * Builds a map from each UniformPath.EType name to the metric schema at the root path of that
 * type. It does this by calling MetricSchemaService.getSchema once per type with the request's
 * storage systems and user.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the metric schemas of all available uniform path types for a project.
 */
@Path("api/projects/{project}/metric-schemas")
public class MetricSchemasService extends ApiBase {

	/**
	 * Returns all metric schemas of the project.
	 */
	@GET
	@Operation(summary = "Get metric schemas", description = "Returns all metric schemas of a project.")
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public Map<String, MetricDirectorySchema> getMetricDirectorySchemas() throws StorageException {
		Map<String, MetricDirectorySchema> metricSchemas = new HashMap<>();
		// The map gets one key per enum constant, and a type with no schema maps to the EMPTY
		// schema, not to null.
		for (UniformPath.EType pathType : UniformPath.EType.values()) {
			// The keys are the enum constant names, so renaming a constant changes the JSON keys
			// clients see.
			metricSchemas.put(pathType.name(), MetricSchemaService.getSchema(UniformPath.of(pathType), getProjectStorageSystem(), getGlobalStorageSystem(), getUser()));
		}
		return metricSchemas;
	}

}
