package com.melnevo.service.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.resource.MetricSchemaService;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A helper REST service that returns information relevant for features that must run in different projects. For example, schema of
 * all visible projects.
 */
@Path("api/dashboards/widget-context")
public class WidgetContextService extends ApiBase {

	/** Returns all accessible projects along with their metric schema. */
	@GET
	@Operation(summary = "Returns all accessible projects along with their metric schema", tags = "Dashboards")
	@RequiresNoPermission(description = "The permissions will be checked at runtime (this service works cross-project)")
	public WidgetContext getWidgetContext() throws StorageException {
		WidgetContext context = new WidgetContext();
		// Only projects visible to the current user are included. This is the runtime check that
		// the missing annotation permission relies on. Ids are mapped to their primary public ids.
		List<PublicProjectId> projectIds = ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());
		for (PublicProjectId projectId : projectIds) {
			// Each schema is taken at the code root and keyed by the id string. Equal ids would
			// overwrite each other, and HashMap gives no ordering.
			context.schemasByProjectId.put(projectId.toString(),
					MetricSchemaService.getSchema(UniformPath.codeRoot(), getProjectStorageSystem(projectId),
							getGlobalStorageSystem(), getUser()));
		}
		return context;
	}

	/** Data class which essentially groups some other data classes. */
	@ExportToTypeScript
	private static class WidgetContext {

		/**
		 * Pins the JSON field name, which the exported TypeScript type also depends on, so
		 * renaming the Java field does not change the wire format.
		 */
		private static final String SCHEMAS_BY_PROJECT_ID_PROPERTY = "schemasByProjectId";

		@JsonProperty(SCHEMAS_BY_PROJECT_ID_PROPERTY)
		private final Map<String, MetricDirectorySchema> schemasByProjectId = new HashMap<>();

	}
}
