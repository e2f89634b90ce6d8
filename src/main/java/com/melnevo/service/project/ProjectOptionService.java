/*
 * Serves the project option schema and lets callers list all options or read, edit and delete a
 * single option of the project named in the path. Each storage-backed endpoint opens the project's
 * ProjectOptionIndex and hands it, with the singleton ProjectOptionRegistry and the fixed category
 * "<p>", to a helper inherited from OptionServiceBase that does the actual lookup, parsing,
 * writing or removal. Reading needs VIEW permission, while editing and deleting need
 * EDIT_PROJECT_OPTION. The category literal matches the one ProjectOptionRepairService rewrites
 * keys to, so options it repairs become visible through these endpoints.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Path("api/projects/{project}/options")
public class ProjectOptionService extends OptionServiceBase {

	/** Get schema for project options. */
	@GET
	@Operation(summary = "Get schema", description = "Retrieves project option schema.", tags = { "Project",
			"Administration" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("schema")
	public List<OptionDescriptor> getOptionSchema() {
		// The schema comes from the registry alone, so this endpoint does not touch the project's
		// storage.
		return ProjectOptionRegistry.getInstance().getOptionDescriptors();
	}

	/** Get all options. */
	@GET
	@Operation(summary = "Get options", description = "Retrieves all available project options.", tags = { "Project",
			"Administration" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, IOption> getProjectOptions() throws StorageException {
		// A fresh index handle is opened on every request; nothing is cached between calls.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The "<p>" category selects which stored keys count as project options; keys under
		// another prefix are not matched here until the repair service moves them.
		return getOptions(ProjectOptionRegistry.getInstance(), "<p>", projectOptionIndex);
	}

	/** Returns a single option. */
	@GET
	@Operation(summary = "Get option", description = "Retrieves the project option identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "Unknown option name provided") }, tags = { "Project",
					"Administration" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{optionName}")
	public IOption getSingleProjectOption(
			@Parameter(description = "Name of the option to retrieve.") @PathParam("optionName") String optionName)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The registry is passed so the helper can check the name against known descriptors,
		// matching the documented 404 for unknown option names.
		return getSingleOption("<p>", optionName, projectOptionIndex, ProjectOptionRegistry.getInstance());
	}

	/** Update the value of the option indicated by the name. */
	@PUT
	@Operation(summary = "Edit option", description = "Edits the project option identified by the given name.", tags = {
			"Project", "Administration" }, responses = {
					@ApiResponse(responseCode = "404", description = "No descriptor for option found."),
					@ApiResponse(responseCode = "400", description = "Could not parse the given option.") })
	@Path("{optionName}")
	@RequiresProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION)
	public void editProjectOption(
			@Parameter(description = "Name of the option to edit") @PathParam("optionName") String optionName,
			@RequestBody(required = true) byte[] optionJson) throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The raw request bytes are handed on unparsed; decoding the JSON and reporting the
		// documented 400 for unparsable input is left to the inherited helper.
		editOption(ProjectOptionRegistry.getInstance(), optionJson, "<p>", optionName, false,
				projectOptionIndex);
	}

	/** Delete the value of the option indicated by the name. */
	@DELETE
	@Operation(summary = "Delete option", description = "Delete the project option identified by the given name.", tags = {
			"Project", "Administration" })
	@Path("{optionName}")
	@RequiresProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION)
	public void deleteProjectOption(
			@Parameter(description = "Name of the option to delete") @PathParam("optionName") String optionName)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// Uses the same category and registry as the edit endpoint, so a deleted option is
		// addressed by the same key that editing writes.
		deleteOption(ProjectOptionRegistry.getInstance(), "<p>", optionName, projectOptionIndex);
	}
}
