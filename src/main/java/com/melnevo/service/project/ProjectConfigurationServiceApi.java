/*
 * Declares the JAX-RS contract for project configuration endpoints as a GET and PUT pair in the
 * current format plus a pair in the legacy V89 format. The legacy pair is marked deprecated from
 * the version in which the current pair became public. Each GET requires VIEW permission on the
 * project, and each PUT requires EDIT. The implementing class supplies the base path, and the
 * project path parameter comes from it.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * This service provides the API endpoints under <code>/api/projects/.../configuration</code>.
 */
public interface ProjectConfigurationServiceApi {

	/**
	 * Returns the configuration in the current format for the project resolved from the path
	 * parameter.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project configuration", description = "Returns the configuration used for creation of the project in the path parameter.", tags = {
			"Project"})
	ProjectConfiguration getProjectConfiguration(@PathParam("project") PublicProjectId projectId)
			throws StorageException;

	/**
	 * Returns true when the edit requires re-analysis. When that holds and reanalyze-if-required
	 * is false, nothing is applied. Absent query parameters bind as false, because they are
	 * primitive booleans. A validation failure yields a 400 with the documented entity.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_7_1_0)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit project", description = "Edits project based on provided project configuration.", responses = {
			@ApiResponse(responseCode = "400", description = "Project validation error occurred.", content = @Content(
					mediaType = "application/json",
					schema = @Schema(implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class)))}, tags = {
			"Project"})
	boolean editProject(
			@RequestBody ProjectConfiguration projectConfiguration,
			@Parameter(description = "Parameter for controlling whether to perform a re-analyze of the project if required when changing the project configuration."
					+ " Certain connector parameter "
					+ " changes require the project to be re-analyzed for consistency reasons. This flag indicates that the user agreed for a re-analysis.") @QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
			@Parameter(description = "Indicates whether to skip validation of the project. "
					+ "Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException, BadRequestException;


	/**
	 * Legacy read that returns the same data converted to the V89 format. It accepts a
	 * skip-alias-resolution query parameter.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project configuration", description = "Returns the configuration used for creation of the project in the path parameter.", tags = {
			"Project"})
	V89ProjectConfigurationUnmigrated getProjectConfiguration(@PathParam("project") PublicProjectId projectId,
															  @Parameter(description = "Allows to skip resolution of project alias in case project id is directly provided") @QueryParam("skip-alias-resolution") boolean skipAliasResolution)
			throws StorageException;

	/**
	 * Legacy edit whose body is converted to the current format and handled like the current PUT,
	 * including the same 400 entity and re-analysis result.
	 */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit project", description = "Edits project based on provided project configuration.",
			responses = @ApiResponse(responseCode = "400", description = "Project validation error occurred.", content = @Content(
					mediaType = "application/json",
					schema = @Schema(implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class))), tags = {
			"Project"})
	boolean editProject(
			@RequestBody V89ProjectConfigurationUnmigrated legacyProjectConfiguration,
			@Parameter(description = "Parameter for controlling whether to perform a re-analyze of the project if required when changing the project configuration."
					+ " Certain connector parameter "
					+ " changes require the project to be re-analyzed for consistency reasons. This flag indicates that the user agreed for a re-analysis.") @QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
			@Parameter(description = "Indicates whether to skip validation of the project. "
					+ "Can be used to force project creation despite validation errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException, BadRequestException;
}
