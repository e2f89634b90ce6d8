/*
 * Serves the older project-mapping endpoint over GET and POST, and both feed the POST handler. The
 * handler splits a comma-separated path string and works out which projects to search. For each
 * project it runs the static calculation in AutoPrefixMappingsService against that project's
 * storage system, then joins the results into one array. With no project query parameter, every
 * project visible to the caller is searched; otherwise read permission on the named project is
 * checked first.
 */
package org.solmerio.engine.service.ide;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A legacy implementation of {@link AutoPrefixMappingsService} using the (non-standard) legacy API.
 */
@Hidden
@LegacyApi
@Path("project-mapping")
public class LegacyAutoPrefixMappingsService extends ApiBase {

	/** Returns the project mappings (prefix) to which the path could be mapped */
	@GET
	@Operation(summary = "Calculate project mappings", description = " Returns the project mappings to which the path could be mapped. Behaves the same as POST. Kept for backwards " +
			"compatibility.")
	@RequiresNoPermission(description = "Requires VIEW permissions on the given project.")
	public ProjectMapping[] getProjectMapping(@BeanParam ProjectMappingOptions projectMappingOptions,
											  @QueryParam("file") @Parameter(description = "Contains the (non-empty) path to the comma-separated files that should be mapped.", required = true) String filePaths)
			throws StorageException {
		// The GET variant takes the paths from a query parameter and reuses the POST logic
		// unchanged, so both return the same results and the same errors.
		return getProjectMappingViaBody(projectMappingOptions, filePaths);
	}

	/** Returns the project mappings (prefix) to which the path could be mapped */
	@POST
	@Operation(summary = "Calculate project mappings", description = "Automatically figures out which project a file belongs to and returns appropriate mappings. " +
			"Returns the project mappings to which the path could be mapped.")
	@RequiresNoPermission(description = "Requires VIEW permissions on the given project.")
	public ProjectMapping[] getProjectMappingViaBody(@BeanParam ProjectMappingOptions projectMappingOptions,
													 @RequestBody String filePaths)
			throws StorageException {
		try {
			List<String> filesToSearch = getFilePaths(filePaths);
			List<ProjectMapping> projectMappings = calculateProjectMappings(projectMappingOptions.project,
					projectMappingOptions.branch, filesToSearch);
			return CollectionUtils.toArray(projectMappings, ProjectMapping.class);
		} catch (BadRequestException e) {
			// A BadRequestException raised here is rewrapped as InternalServerErrorException, so
			// the client gets a server error rather than a bad-request status. This includes the
			// one from an empty path string.
			throw new InternalServerErrorException(e);
		}
	}

	/** Splits the comma-separated filePaths string into a list of files. */
	private static List<String> getFilePaths(String filePaths) {
		// Rejects an empty path string before any splitting is attempted.
		if (StringUtils.isEmpty(filePaths)) {
			throw new BadRequestException("Request body may not be empty.");
		}
		// Blanks and surrounding spaces are kept, so "a.java, b.java" yields "a.java" and "
		// b.java", and "a,,b" yields an empty middle entry. Arrays.asList returns a fixed-size
		// list.
		return Arrays.asList(filePaths.split(","));
	}

	/** Calculates all mappings for the requestParams. Includes all visible projects if no single project is given. */
	private List<ProjectMapping> calculateProjectMappings(PublicProjectId projectId, String branchName,
														  List<String> filePaths)
			throws StorageException {
		// A null project ID widens the search to all visible projects. Each project's mappings are
		// appended in project order, and matches found in several projects are all kept.
		List<PublicProjectId> projects = getVisibleProjectAliasesIfEmpty(projectId);
		List<ProjectMapping> projectMappings = new ArrayList<>();
		for (PublicProjectId project : projects) {
			List<ProjectMapping> mappings = AutoPrefixMappingsService
					.calculateProjectMappings(getProjectStorageSystem(project), project, branchName, filePaths);
			projectMappings.addAll(mappings);
		}
		return projectMappings;
	}

	/**
	 * Returns all visible project aliases if no project was given,
	 * otherwise only returns the given one after checking permissions.
	 */
	private List<PublicProjectId> getVisibleProjectAliasesIfEmpty(PublicProjectId project)
			throws StorageException {
		List<PublicProjectId> projects = new ArrayList<>();
		if (project != null) {
			// Only an explicitly named project is checked here; the other branch uses the list of
			// visible projects as it is.
			getPermissions().checkReadInProject(project);
			projects.add(project);
		} else {
			// Visible projects are converted to their primary public IDs, so each project's
			// mappings are computed and reported under that ID.
			projects = ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());
		}
		return projects;
	}

	/** DTO wrapping the request parameters. */
	private static class ProjectMappingOptions {
		@QueryParam("project")
		@Parameter(description = "Optional project name, in case the project is already known and only a mapping is "
				+ "needed.")
		private PublicProjectId project;

		/**
		 * A null branch is passed through to the mapping calculation unchanged.
		 */
		@QueryParam("branch")
		@Parameter(description = "Optional branch name, will use the default branch if not specified.")
		private String branch;
	}
}
