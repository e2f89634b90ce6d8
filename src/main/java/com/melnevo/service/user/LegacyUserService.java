/*
 * Keeps the old users endpoints working by forwarding each call to a UserService instance obtained
 * from the injected ResourceContext. Every method here is annotated RequiresNoPermission. getUser
 * and deleteUsers therefore run the basic permission checks themselves before forwarding. Results
 * are adapted to the legacy plain-text responses.
 */
package com.melnevo.service.user;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Replacement for {@link UserService} with deprecated API. Only for
 * backwards-compatibility. All calls are simply forwarded to the new
 * {@link UserService}.
 */
@Hidden
@LegacyApi
@Path("users")
public class LegacyUserService extends ApiBase {

	/**
	 * Accepted in place of a username to mean the calling user.
	 */
	private static final String CURRENT_USER_TARGET = ":current";

	/**
	 * Injected by JAX-RS; getResource supplies a UserService with its injections done, instead of
	 * one built with new.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns a list of all users.
	 */
	@GET
	@RequiresNoPermission
	public List<User> getAllUsers() throws StorageException {
		UserService resource = resourceContext.getResource(UserService.class);
		return resource.getAllUsers();
	}

	/**
	 * Returns the user with given user name.
	 */
	@GET
	@Path("{user}")
	@RequiresNoPermission
	public User getUser(@PathParam("user") String userName) throws StorageException {
		UserService resource = resourceContext.getResource(UserService.class);
		// Replaces the alias with the caller's username; if no stored record exists for the
		// caller, null is returned before any permission check.
		if (userName.equals(CURRENT_USER_TARGET)) {
			userName = serviceInfo.getUser().getUsername();
			UserIndex index = openGlobalIndex(UserIndex.class);
			User user = index.getValue(userName);
			if (user == null) {
				return null;
			}
		}
		// Checked here because the method itself is annotated RequiresNoPermission.
		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.VIEW);
		return resource.getUser(userName);
	}

	/**
	 * Sets the user with given user name.
	 */
	@PUT
	@RequiresNoPermission
	public Response putUser(@RequestBody UserService.UserData user) throws StorageException {
		UserService resource = resourceContext.getResource(UserService.class);
		// The name comes from the request body, whereas UserService.putUser takes it as a path
		// parameter.
		resource.putUser(user.userName, user);
		return LegacyApiUtils.plainTextSuccess();
	}

	/**
	 * Deletes the users with given user names.
	 */
	@DELETE
	@Path("{users}")
	@RequiresNoPermission
	public Response deleteUsers(
			@Parameter(description = "The user names to delete. May be either a single user name "
					+ "or a comma separated list of names.") @PathParam("users") List<String> userNames)
			throws StorageException {
		// Split before the permission check, so the check covers the same names that are then
		// deleted.
		userNames = UserService.splitUserNames(userNames);
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);
		UserService resource = resourceContext.getResource(UserService.class);
		String result = resource.deleteUsers(userNames);
		// An empty result from UserService becomes the generic plain-text success; any other text
		// is returned as plain text.
		if (result.isEmpty()) {
			return LegacyApiUtils.plainTextSuccess();
		}
		return LegacyApiUtils.plainText(result);
	}

}
