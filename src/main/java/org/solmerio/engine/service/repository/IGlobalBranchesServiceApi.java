/*
 * Declares the contract of the cross-project branch endpoints, which the implementing class mounts
 * under api/branches. There are three operations: branches, default branch and recent branches.
 * Each has a GET variant taking project IDs as query parameters and a POST variant taking
 * form-encoded parameters for long lists. All are marked as needing no permission, so restricting
 * the result to visible projects is left to the implementation. Only the GET variants carry
 * caching, with a one-unit max age and an ETag built from the analysis state and the request. The
 * POST variants declare no cache settings.
 */
package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.shared.data.BranchesInfo;

/** Describes the global branches API. */
public interface IGlobalBranchesServiceApi {

	/**
	 * This parameter name is shared by all six endpoints, GET and POST alike. Renaming it
	 * changes every one of them.
	 */
	String PROJECTS_PARAMETER = "projects";
	/**
	 * Documentation text only; the annotation that uses it does not apply any default to the
	 * parameter.
	 */
	String PROJECTS_PARAMETER_DESCRIPTION = "A list of project IDs. When not specified it defaults to \"all projects\"";

	/**
	 * Summary and description are shared by the GET and POST variants, so both appear identically
	 * in the generated API docs.
	 */
	String GET_BRANCHES_SUMMARY = "Get multi project branches";
	String GET_BRANCHES_DESCRIPTION = "Gets the branches for multiple projects as BranchesInfo";

	/**
	 * Documents the empty response of both default-branch variants, produced when the
	 * implementation finds no visible project and returns null.
	 */
	String GET_DEFAULT_BRANCH_NO_CONTENT_RESPONSE_DESCRIPTION = "No visible projects available.";
	/**
	 * Used by both default-branch variants; changing it changes the docs of both.
	 */
	String GET_DEFAULT_BRANCH_SUMMARY = "Get multi project default branch";
	String GET_DEFAULT_BRANCH_DESCRIPTION = "Gets the default branch of one the specified projects.";

	/**
	 * Used by both recent-branches variants, which document the same operation.
	 */
	String GET_RECENT_BRANCHES_SUMMARY = "Get multi project recent branches";
	String GET_RECENT_BRANCHES_DESCRIPTION = "Gets the recent branches for multiple projects.";

	/**
	 * Gets the branches for multiple projects.
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = GET_BRANCHES_SUMMARY, description = GET_BRANCHES_DESCRIPTION, tags = "Project")
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class,
			RequestContributor.class })
	BranchesInfo getBranchesGetRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @QueryParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds,
			@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException;

	/**
	 * See {@link #getBranchesGetRequest(List, BranchesServiceRequestOptions)} for a
	 * description of this API.
	 */
	@POST
	@RequiresNoPermission
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Operation(summary = GET_BRANCHES_SUMMARY, description = GET_BRANCHES_DESCRIPTION, tags = "Project")
	BranchesInfo getBranchesPostRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @FormParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds,
			@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException;

	/**
	 * Gets the default branch of one of the specified projects.
	 */
	@GET
	@Path("default-branch")
	@RequiresNoPermission
	@Operation(summary = GET_DEFAULT_BRANCH_SUMMARY, description = GET_DEFAULT_BRANCH_DESCRIPTION, tags = "Project",
			responses = @ApiResponse(responseCode = "204", description = GET_DEFAULT_BRANCH_NO_CONTENT_RESPONSE_DESCRIPTION))
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class,
			RequestContributor.class })
	String getDefaultBranchGetRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @QueryParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds)
			throws StorageException;

	/**
	 * See {@link #getDefaultBranchGetRequest(List)} for a description of this API.
	 */
	@POST
	@Path("default-branch")
	@RequiresNoPermission
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Operation(summary = GET_DEFAULT_BRANCH_SUMMARY, description = GET_DEFAULT_BRANCH_DESCRIPTION, tags = "Project",
			responses = @ApiResponse(responseCode = "204", description = GET_DEFAULT_BRANCH_NO_CONTENT_RESPONSE_DESCRIPTION))
	String getDefaultBranchPostRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @FormParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds)
			throws StorageException;

	/**
	 * Gets the recent branches for multiple projects.
	 */
	@GET
	@Path("recent-branches")
	@RequiresNoPermission
	@Operation(summary = GET_RECENT_BRANCHES_SUMMARY, description = GET_RECENT_BRANCHES_DESCRIPTION, tags = "Project")
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class,
			RequestContributor.class })
	List<String> getRecentBranchesGetRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @QueryParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds)
			throws StorageException;

	/**
	 * See {@link #getRecentBranchesGetRequest(List)} for a description of this API.
	 */
	@POST
	@Path("recent-branches")
	@RequiresNoPermission
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Operation(summary = GET_RECENT_BRANCHES_SUMMARY, description = GET_RECENT_BRANCHES_DESCRIPTION, tags = "Project")
	List<String> getRecentBranchesPostRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @FormParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds)
			throws StorageException;

}
