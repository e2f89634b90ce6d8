/*
 * Updates the findings schema of each project in a request-body list through a hidden legacy PUT
 * endpoint. Both global indexes are opened once. Each project is then checked for EDIT permission
 * and resolved to its internal id before ProjectReanalysisService.updateFindingsSchema runs for
 * it. A plain-text success response is returned at the end.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@LegacyApi
@Hidden
@Path("update-findings-schema")
public class LegacyUpdateFindingsSchemaService extends ApiBase {

	/**
	 * No permission is declared on the endpoint because the project permissions are checked inside
	 * the loop, one project at a time.
	 */
	@PUT
	@RequiresNoPermission(description = "Permissions have to be checked inline to imitate the old service.")
	@Operation(summary = "Update findings schema", description = "Updates the findings schema in a list of projects, based on the findings configured in the newest version of its analysis profile.")
	public Response updateSchemas(@RequestBody(required = true) List<PublicProjectId> projectIds)
			throws StorageException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// Each project's permission check runs just before its own update, not for the whole list
		// up front. An empty list updates nothing and still returns success.
		for (PublicProjectId projectId : projectIds) {
			serviceInfo.getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
			// resolveToInternalId converts the public id into the internal id that the update
			// takes, and the shared serviceInfo is passed along with the analysis profile index.
			ProjectReanalysisService.updateFindingsSchema(projectIndex.resolveToInternalId(projectId),
					analysisProfileIndex, serviceInfo);
		}

		return LegacyApiUtils.plainTextSuccess();
	}

}
