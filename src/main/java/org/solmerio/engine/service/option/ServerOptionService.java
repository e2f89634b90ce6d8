/*
 * Exposes the server option registry over REST, always with the fixed category "server" and a
 * global ServerOptionIndex opened on each request. Schema, list, edit and delete are guarded by
 * EDIT_SERVER_OPTIONS through annotations. The single read is annotated as needing no permission
 * and checks EDIT_SERVER_OPTIONS itself unless the name is in PUBLIC_READ_OPTION_NAMES. All
 * storage work goes through the helpers in OptionServiceBase, so the masking, parsing and
 * validation rules there apply here.
 */
package org.solmerio.engine.service.option;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Rest service managing server options.
 */
@Path("api/options/server")
public class ServerOptionService extends OptionServiceBase {
	/** Names of options that can be read without any permission. */
	private static final Set<String> PUBLIC_READ_OPTION_NAMES = CollectionUtils
			.asHashSet("ts.blacklisting-option");

	/** Get the descriptors for all server options */
	@GET
	@Path("schema")
	@Operation(summary = "Get schema", description = "Retrieves server option schema.", tags = "Administration" )
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public List<OptionDescriptor> getOptionSchema() {
		// Comes from the singleton registry without opening an index, so it lists the registered
		// option types, not stored values.
		return ServerOptionRegistry.getInstance().getOptionDescriptors();
	}

	/* ================ GET ALL OPTIONS ================ */

	/**
	 * Retrieve all options for the server instance
	 * 
	 * @return a key value map such that an option instance is
	 *         associated with an option name
	 */
	@GET
	@Operation(summary = "Get options", description = "Retrieves all available server options.", tags = "Administration" )
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public Map<String, IOption> getServerOptions() throws StorageException {
		ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class);
		// Passwords in the returned values are already masked by getOptions.
		return getOptions(ServerOptionRegistry.getInstance(), "server", index);
	}

	/**
	 * Get the server option identified by the given name.
	 */
	@GET
	@Operation(summary = "Get option", description = "Retrieves the server option "
			+ "identified by the given name.", responses = {
			@ApiResponse(responseCode = "404", description = "Unknown option name provided") }, tags = "Administration" )
	@RequiresNoPermission(description = "EDIT_SERVER_OPTIONS permission needed for most options, "
			+ "but some options (PUBLIC_READ_OPTION_NAMES) can be read without permission")
	@Path("{optionName}")
	public IOption getSingleServerOption(
			@Parameter(description = "Name of the option to retrieve.")
			@PathParam("optionName") String optionName) throws StorageException {
		// Matches the raw path parameter exactly, before any selector is split off, so the public
		// name with anything appended goes through the permission check.
		if (!PUBLIC_READ_OPTION_NAMES.contains(optionName)) {
			// Runs before the index is opened, so a caller without permission fails before any
			// storage access.
			getPermissions().checkGlobalPermission(
					EGlobalPermission.EDIT_SERVER_OPTIONS);
		}
		ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class);
		// Because the permission check comes first, a caller without permission asking for an
		// unknown non-public name gets the permission failure, not the 404.
		return getSingleOption("server", optionName, index,
				ServerOptionRegistry.getInstance());
	}

	/**
	* Edits the server option
	*
	* @param optionName of the option to edit
	*/
	@PUT
	@Operation(summary = "Edit options", description = "Edits the specified server option", responses = {
			@ApiResponse(responseCode = "404", description = "No descriptor for option found."),
			@ApiResponse(responseCode = "400", description = "Could not parse the given option.") }, tags = "Administration" )
	@Path("{optionName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public void editServerOption(
			@Parameter(description = "Name of the option to edit")
			@PathParam("optionName") String optionName,
			@Parameter(description = "If the option should be saved despite failing validation")
			@QueryParam("save-if-validation-fails") boolean saveIfValidationFails,
			@RequestBody(description = "", required = true) byte[] optionJson) throws StorageException {
		ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class);
		// A missing save-if-validation-fails query parameter binds to false for this primitive
		// boolean, so validation is enforced by default.
		editOption(ServerOptionRegistry.getInstance(), optionJson, "server",optionName,
				saveIfValidationFails, index);
	}

	/**
	* Delete the server option
	*
	* @param optionName of the option to delete
	*/
	@DELETE
	@Operation(summary = "Delete option", description = "Deletes the specified server option", tags = "Administration" )
	@Path("{optionName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public void deleteProjectOption(
			@Parameter(description = "Name of the option to delete")
			@PathParam("optionName") String optionName) throws StorageException {
		ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class);
		// deleteOption does no descriptor lookup, so unknown names are passed to the registry
		// rather than answered with 404.
		deleteOption(ServerOptionRegistry.getInstance(), "server", optionName, index);
	}
}
