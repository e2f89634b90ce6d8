/*
 * Reports which credentials, taken from the connectors' "Account" option values, are used by which
 * of the requested projects. The GET endpoint takes the project IDs as query parameters and the
 * POST endpoint takes them as form parameters, and both delegate to getCredentialsUsageInfo. That
 * method resolves each ID through the global project index and sets a flag for projects it skips:
 * those that are unknown, being deleted or reanalyzed, or not viewable by the user. For the
 * remaining projects it reads the configuration and maps each distinct account identifier to the
 * projects that use it.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * API to access information about project credentials.
 */
@Path("api/projects/credentials")
public class ProjectCredentialsService extends ApiBase {

	/**
	 * The project IDs arrive as repeated "project" query parameters, and the result is the same as
	 * from the POST variant for the same IDs.
	 */
	@GET
	@Operation(summary = "Get project credentials",
			description = "Returns the names of credentials that are assigned to the given Melnevo projects.",
			tags = {"Project", "External Accounts"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_EXTERNAL_CREDENTIALS)
	public ExternalCredentialsUsageInfo getProjectCredentials(
			@QueryParam("project") List<PublicProjectId> projects) throws StorageException {
		return getCredentialsUsageInfo(projects);

	}

	@POST
	@Operation(summary = "Get project credentials",
			description = "Returns the names of credentials that are assigned to the given Melnevo projects. POST " +
						  "endpoint to " +
						  "workaround long URL problem.",
			tags = {"Project", "External Accounts"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_EXTERNAL_CREDENTIALS)
	public ExternalCredentialsUsageInfo postProjectCredentials(@FormParam("project") List<PublicProjectId> projects)
			throws StorageException {
		// Uses the same logic as the GET endpoint and differs only in where the IDs are read from.
		return getCredentialsUsageInfo(projects);
	}

	private ExternalCredentialsUsageInfo getCredentialsUsageInfo(List<PublicProjectId> projects) throws
			StorageException {
		// Both flags start as false and the map starts empty, so an empty project list returns
		// exactly this object.
		ExternalCredentialsUsageInfo result = new ExternalCredentialsUsageInfo();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// An unresolvable ID becomes null instead of being dropped, so a missing project is
		// reported by the null check below.
		List<ProjectInfo> projectEntries = CollectionUtils.mapWithException(projects,
				project -> projectIndex.tryResolveProject(project).orElse(null));
		// Both lists are read at index i: one entry per requested ID, in the same order.
		for (int i = 0; i < projects.size(); i++) {
			PublicProjectId project = projects.get(i);
			ProjectInfo projectEntry = projectEntries.get(i);
			// Unknown projects raise the same flag as projects that are being deleted or
			// reanalyzed. Because this check comes first, an unknown project never reaches the
			// permission check.
			if (projectEntry == null || projectEntry.isDeletingOrReanalyzing()) {
				result.hadProjectsInReanalysisState = true;
				continue;
			} else if (!getPermissions().userHasProjectPermission(project, EProjectPermission.VIEW)) {
				result.projectsMissingBecauseOfPermissions = true;
				continue;
			}
			// The configuration is read by the internal ID, which requires a second lookup in the
			// project index.
			ProjectConfiguration projectConfig = ProjectUtils
					.retrieveProjectConfig(projectIndex.resolveToInternalId(project), getIndexLayer());
			// Example: if projects A and B both have a connector whose Account is "x", the map
			// becomes x -> [A, B]. If A is requested twice, it is listed twice under "x".
			for (String accountIdentifier : extractAccountIdentifiers(projectConfig)) {
				result.credentialToProjects.computeIfAbsent(accountIdentifier, x -> new ArrayList<>())
						.add(project);
			}
		}
		return result;
	}

	private static List<String> extractAccountIdentifiers(ProjectConfiguration projectConfig) {
		// The set keeps a project from being listed twice under one identifier when several of its
		// connectors share an account. The order of the returned list is unspecified.
		Set<String> accountIdentifiers = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			// Connectors without an Account option return null and contribute nothing.
			String accountIdentifier = connector.getOptionValue("Account");
			if (accountIdentifier != null) {
				accountIdentifiers.add(accountIdentifier);
			}
		}
		return new ArrayList<>(accountIdentifiers);
	}

	/** Result containing the used credentials. */
	@ExportToTypeScript
	public static class ExternalCredentialsUsageInfo {

		/** Whether some projects were missing because of missing permissions. */
		@JsonProperty(value = "projectsMissingBecauseOfPermissions")
		private boolean projectsMissingBecauseOfPermissions;

		/** Whether some projects were missing because of a project in reanalysis state. */
		@JsonProperty(value = "hadProjectsInReanalysisState")
		private boolean hadProjectsInReanalysisState;

		/** Maps credential names to a list of projects which use them */
		@JsonProperty(value = "credentialToProjects")
		private final Map<String, List<PublicProjectId>> credentialToProjects = new HashMap<>();
	}
}
