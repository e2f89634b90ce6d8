/*
 * Exposes REST endpoints under api/users for a per-user option schema and for reading, editing and
 * deleting a user's stored options. Every endpoint takes its option definitions from the
 * UserOptionRegistry singleton. The per-user endpoints open the global UserOptionIndex and pass
 * it, together with the registry, to helpers inherited from OptionServiceBase, which do the actual
 * reading, parsing and persisting.
 */
package com.melnevo.service.user;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;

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
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** Service to manage settings for users. */
@Path("api/users")
public class UserOptionService extends OptionServiceBase {

	/** Returns the schema for managing user options */
	@GET
	@Operation(summary = "Get schema", description = "Retrieves the user option schema.", tags = { "Users",
			"Administration" })
	@RequiresNoPermission
	@Path("options/schema")
	public List<OptionDescriptor> getOptionSchema() {
		// The schema requires no permission and is not tied to any user; it comes straight from
		// the registry's descriptors.
		return UserOptionRegistry.getInstance().getOptionDescriptors();
	}

	/** Returns the user options for a specific user */
	@GET
	@Path("{user}/options")
	@Operation(summary = "Get options", description = "Retrieves all available user options.", tags = { "Users",
			"Administration" })
	@RequiresUserPermission(EBasicPermission.EDIT)
	public Map<String, IOption> getUserOptions(
			@Parameter(description = "Name of the user to retrieve options for") @PathParam("user") String userName)
			throws StorageException {
		// Reading a user's options requires the same user EDIT permission as changing them.
		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		return getOptions(UserOptionRegistry.getInstance(), userName, userOptionIndex);
	}

	/** Adds/edits and saves a specific option for a user */
	@PUT
	@Path("{user}/options/{optionName}")
	@Operation(summary = "Edit option", description = "Edits the user option identified by the given name", tags = { "Users",
			"Administration" }, responses = { @ApiResponse(responseCode = "404", description = "No descriptor for option found."),
					@ApiResponse(responseCode = "400", description = "Could not parse the given option.") })
	@RequiresUserPermission(EBasicPermission.EDIT)
	public void editUserOption(
			@Parameter(description = "Name of the user to edit the option for") @PathParam("user") String userName,
			@Parameter(description = "Name of the option to edit") @PathParam("optionName") String optionName,
			@RequestBody(required = true) byte[] optionJson) throws StorageException {
		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		// The body arrives as raw bytes and is parsed inside editOption against the registry's
		// descriptor. The annotation documents a 404 when no descriptor exists for the option and
		// a 400 when the JSON cannot be parsed.
		editOption(UserOptionRegistry.getInstance(), optionJson, userName, optionName, false, userOptionIndex);
	}

	/** Removes an option and persists the updated option set */
	@DELETE
	@Path("{user}/options/{optionName}")
	@Operation(summary = "Delete option", description = "Deletes the user option identified by the given name", tags = { "Users",
			"Administration" })
	@RequiresUserPermission(EBasicPermission.EDIT)
	public void deleteUserOption(@PathParam("user") String userName, @PathParam("optionName") String optionName)
			throws StorageException {
		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		// Deletion uses the same registry and index as editing, so the change is persisted to the
		// same per-user option set.
		deleteOption(UserOptionRegistry.getInstance(), userName, optionName, userOptionIndex);
	}

}
