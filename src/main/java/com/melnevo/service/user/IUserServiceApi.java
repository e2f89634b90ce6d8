package com.melnevo.service.user;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.autocomplete.IAutocompletionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserBatchOperation;

/**
 * Defines the Users Service
 */
public interface IUserServiceApi extends IAutocompletionService<String> {

	/** Returns all user in the system. */
	@GET
	@RequiresNoPermission(description = "Only users visible to the user are returned in the get all queries.")
	@Operation(summary = "Get all users", description = "Returns a list of all users.", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	List<User> getAllUsers() throws StorageException;

	/**
	 * Returns the user with given user name.
	 */
	@GET
	@Path("{user}")
	@Operation(summary = "Get user", description = "Returns information about one user.", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresUserPermission(EBasicPermission.VIEW)
	User getUser(@PathParam("user") String userName)
			throws StorageException;

	/** Sets the user with given user name. */
	@PUT
	@Path("{user}")
	@Operation(summary = "Update user", description = "Creates a new user or overwrites an existing one.", tags = "Users")
	@RequiresNoPermission(description = "The user needs either CREATE_USER or EDIT user permissions to create or edit the user and EDIT permissions on the groups the user is added to or removed from.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	void putUser(@PathParam("user") String userName,
				 @RequestBody(required = true) UserService.UserData userData) throws StorageException;

	/** Deletes the users with given user names. */
	@DELETE
	@Path("{users}")
	@Operation(summary = "Delete users", description = "Deletes the given users.", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresUserPermission(value = EBasicPermission.DELETE, entityPathParameter = "users")
	String deleteUsers(
			@Parameter(description = "The user names to delete. May be either a single user name or a comma separated list of names.") @PathParam("users") List<String> userNames)
			throws StorageException;

	/**
	 * Perform user operation.
	 */
	@POST
	@Operation(summary = "Edit users", description = "Performs given user operation.", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_1)
	@RequiresNoPermission(description = "Needs delete permission.")
	String editUsers(UserBatchOperation userBatchOperation) throws StorageException;

	/**
	 * Interface to autocomplete users.
	 */
	@Override
	@GET
	@Path("find")
	@Tag(name = "Users")
	@ServiceType(EServiceType.WEB_UI)
	@RequiresNoPermission
	Collection<String> findWithAutocompletion(@QueryParam("token") String token,
			@QueryParam("regex") boolean regex,
			@QueryParam("max_matches") @DefaultValue("50") int maxMatches)
			throws StorageException;

}
