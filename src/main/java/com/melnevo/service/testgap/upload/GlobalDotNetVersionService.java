/*
 * Collects the .NET program versions of several projects at once, keyed by project id. GET takes
 * the ids as query parameters and POST takes them as form parameters. Both delegate to one method,
 * which first reduces the requested ids to the projects visible to the caller and then reads each
 * project's version index.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionInfo;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.PermissionUtils;

@Path("api/dot-net-versions")
public class GlobalDotNetVersionService extends ApiBase {

	@GET
	@Operation(summary = "Get .NET versions", description = "Returns a list of all versions known by uploaded PDBs for the given projects " +
			"or for all visible projects if no project ID is given.",
			tags = "Project")
	@RequiresNoPermission(description = "No permissions needed, as the service checks if all listed projects are visible to the user.")
	public Map<String, List<DotNetVersionInfo>> getDotNetVersions(
			@QueryParam("project") List<String> projectIds) throws StorageException {
		return getAllDotNetVersionsByProjects(projectIds);
	}

	/**
	 * Workaround for URLs that get too long if a large amount of project ids is supplied.
	 */
	@POST
	@Operation(summary = "Get .NET versions", description = "Returns a list of all versions known by uploaded PDBs for the given projects " +
			"or for all visible projects if no project ID is given. " +
			"POST endpoint to workaround long URL problem.",
			tags = "Project")
	@RequiresNoPermission(description = "No permissions needed, as the service checks if all listed projects are visible to the user.")
	public Map<String, List<DotNetVersionInfo>> postDotNetVersions(
			@FormParam("project") List<String> projectIds) throws StorageException {
		// Delegates to the GET handler, so both endpoints return identical results for the same
		// ids.
		return getDotNetVersions(projectIds);
	}

	private Map<String, List<DotNetVersionInfo>> getAllDotNetVersionsByProjects(List<String> projectIds)
			throws StorageException {
		// Only projects returned here are read. Requested ids that are not visible to the caller
		// are silently left out, not rejected.
		List<? extends IProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), PublicProjectId.of(projectIds));

		// When no project is visible, a new empty map is returned.
		if (projects.isEmpty()) {
			return new HashMap<>();
		}

		Map<String, List<DotNetVersionInfo>> dotNetVersionsByProject = new HashMap<>();
		for (IProjectId project : projects) {
			// Projects without a version index get no key in the result at all, instead of an
			// empty list. Callers must treat an absent key as "no versions".
			if (!serviceInfo.getProjectStorageSystem(project)
					.hasIndex("dot-net-program-versions")) {
				continue;
			}

			DotNetVersionIndex dotNetVersionIndex = serviceInfo.getProjectStorageSystem(project)
					.openProjectIndex(DotNetVersionIndex.class, null);
			// Keys are the project ids' string form, and each value lists that project's version
			// name and commit pairs in index order.
			dotNetVersionsByProject.put(project.toString(),
					dotNetVersionIndex.getAllEntries().stream().map(entry -> new DotNetVersionInfo(entry.getFirst(), entry.getSecond())).toList());
		}

		return dotNetVersionsByProject;
	}
}
