/*
 * Looks up a stored external credentials entry by name in the global credentials index and uses
 * its URI, username and password to ask Jira for the projects those credentials can see. Each
 * returned map entry becomes "key(value)", and the entries are joined with commas under a one-line
 * header that repeats the credentials name. Bad input ends the request with a 400 before Jira is
 * contacted.
 */
package com.melnevo.service.debug;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Lists all Jira projects that are accessible with a given external credentials entry.
 */
@Path("api/debug/accessible-jira-projects/{credentialsName}")
public class DebugListJiraProjectsService extends ApiBase {

	/**
	 * Returns a list of all Jira project names that can be accessed by the
	 * {@link ExternalCredentialsIndex account}'s Jira user
	 */
	@GET
	@Operation(summary = "Returns a list of all Jira project names that can be accessed by Melnevo's Jira user", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllJiraProjects(
			@Parameter(description = "The name of the external credential entry (set in Web UI upon creation)") @PathParam("credentialsName") String credentialsName)
			throws StorageException, BugTrackerException {
		// An empty name is rejected before any index is opened, so a blank path segment gives a
		// 400 instead of a lookup.
		if (StringUtils.isEmpty(credentialsName)) {
			throw new BadRequestException("Please specify the account name");
		}

		ExternalCredentialsIndex credentialsIndex = getGlobalStorageSystem()
				.openGlobalIndex(ExternalCredentialsIndex.class);
		// A name that is not stored yields null here, which the next check turns into a 400 naming
		// the missing entry.
		ExternalCredentials externalCredentials = credentialsIndex.getExternalCredentials(credentialsName);
		if (externalCredentials == null) {
			throw new BadRequestException("No credentials found for name " + credentialsName);
		}

		// The map returned here is formatted as is, so entries appear in whatever order its entry
		// set iterates.
		Map<String, String> projects = JiraClient.getProjectNamesByKey(externalCredentials.uri,
				externalCredentials.username, externalCredentials.password, new ArrayList<>());
		// For example, an entry with key "ABC" and value "Alpha" becomes "ABC(Alpha)".
		List<String> projectRepresentations = CollectionUtils.map(projects.entrySet(),
				entry -> entry.getKey() + "(" + entry.getValue() + ")");

		// With no accessible projects the list is empty, and the response is just the header line
		// followed by a newline.
		return "Jira projects accessible by Melnevo's Jira user for account '" + credentialsName + "':\n" +
				StringUtils.concat(projectRepresentations, ",");
	}

}
