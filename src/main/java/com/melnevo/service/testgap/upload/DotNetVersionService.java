/*
 * Lists the .NET program versions of one project and looks up a single version, both read from the
 * project's version index that maps version names to commits.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/dot-net-versions")
public class DotNetVersionService extends ApiBase {

	@GET
	@Operation(summary = "Get .NET versions",
			description = "Returns a list of all versions of a project known by uploaded PDBs.",
			tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<DotNetVersionInfo> getAllVersions() throws StorageException {
		// Checking first avoids opening a missing index. A project with no uploaded versions
		// yields an empty list, not an error.
		if (!projectIndexExists("dot-net-program-versions")) {
			return CollectionUtils.emptyList();
		}

		DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
		// Each index entry pairs a version name with its commit and becomes one version info.
		return index.getAllEntries().stream().map(entry -> new DotNetVersionInfo(entry.getFirst(), entry.getSecond())).toList();
	}

	@GET
	@Path("{versionName}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get .NET version info", description = "Returns a the version info for a specific PDB.",
			tags = "Project", responses = {
			@ApiResponse(responseCode = "404", description = "The version does not exist.")
	})
	public DotNetVersionInfo getVersionInfo(@Parameter(description = "The name of the version to get infos for") @PathParam("versionName") String versionName) throws StorageException {
		// A missing index and an unknown version both give the same 404 message, so callers cannot
		// tell the two cases apart.
		if (!projectIndexExists("dot-net-program-versions")) {
			throw new NotFoundException("The version " + versionName + " does not exist!");
		}

		DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);

		CommitDescriptor dotNetVersionCommit = index.getValue(versionName);
		// A null value from the index is treated as an unknown version name.
		if (dotNetVersionCommit == null) {
			throw new NotFoundException("The version " + versionName + " does not exist!");
		}

		return new DotNetVersionInfo(versionName, dotNetVersionCommit);
	}
}
