/*
 * Debug endpoint, limited to users with the administrative services permission, that reads the
 * global GitHub installation index. It returns each organization or user with an installation as
 * plain text.
 */
package com.melnevo.service.webhook;

import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * This class enables the possibility to display all organizations/users with installations of the
 * GitHub app.
 */
@Path("api/debug/github/app-installations/list")
public class GitHubInstallationsService extends ApiBase {

	/** Returns the organizations/users with installations, one per line. */
	@GET
	@Operation(summary = "Returns GitHub installations.",
			description = "Lists all known organizations/users with installations of the GitHub app.",
			tags = {"Voting Connectors", "Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String listGitHubInstallations() throws StorageException {
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		StringBuilder builder = new StringBuilder();
		// Each name is followed by a newline, so an empty index yields an empty string and n
		// entries give n lines.
		for (String organizationOrUser : installationIndex.listInstalledOrganizationsOrUsers()) {
			builder.append(organizationOrUser).append("\n");
		}
		return builder.toString();
	}
}
