/*
 * Declares a POST endpoint that takes a required body listing file paths and an optional branch
 * query parameter, and returns the path prefix mappings those paths could fall under. Access
 * requires VIEW permission on the project, and the endpoint is marked as public API.
 */
package org.solmerio.engine.service.ide;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ProjectMapping;

/**
 * Implementations supply the mapping logic. The annotations here fix the HTTP method, the branch
 * query parameter name and the permission check.
 */
public interface IAutoPrefixMappingsServiceApi {

	/** Returns the project mappings (prefix) to which the path could be mapped */
	@POST
	@Operation(summary = "Calculate project mappings", description = "Returns path prefix mappings to which the given paths could be mapped to.", tags = {
			"Pre-Commit" })
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<ProjectMapping> calculateProjectMappings(
			@QueryParam("branch") @Parameter(description = "Optional branch name, will use the default branch if not specified.") String branch,
			@RequestBody(required = true) List<String> filePaths) throws StorageException;

}
