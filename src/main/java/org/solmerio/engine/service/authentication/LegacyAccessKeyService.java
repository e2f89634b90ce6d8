/*
 * Keeps the older access-key paths working by doing its own checks and then delegating to an
 * AccessKeyService obtained from the JAX-RS resource context. Each handler first rejects an
 * unknown target user with 400, then lets the call through only for the user themself or a caller
 * holding EDIT on that user, and otherwise answers 403.
 */
package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Legacy service allowing access key administration.
 */
@Hidden
@LegacyApi
@Path("access-keys/{user}")
public class LegacyAccessKeyService extends ApiBase {

	/**
	 * Injected by the JAX-RS runtime; delegation goes through a runtime-managed AccessKeyService
	 * resource rather than a directly constructed one.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Get the user's access key or an empty string if no access key exists yet. */
	@GET
	@RequiresNoPermission
	public String getAccessKey(@PathParam("user") String userName) throws StorageException {
		// The existence check runs before the access check, so an unknown name yields 400 even for
		// callers without rights on it.
		if (openGlobalIndex(UserIndex.class).getValue(userName) == null) {
			throw new BadRequestException("User of query target doesn't exist: " + userName);
		}
		checkServiceAccess(userName);
		AccessKeyService resource = resourceContext.getResource(AccessKeyService.class);
		return resource.getAccessKey(userName);
	}

	/**
	 * Generates a new access key and revokes any already existing access keys (See {@link AccessKeyIndex} for detail).
	 */
	@PUT
	@RequiresNoPermission
	public String createNewRandomAccessKey(@PathParam("user") String userName) throws StorageException {
		if (openGlobalIndex(UserIndex.class).getValue(userName) == null) {
			throw new BadRequestException("User of query target doesn't exist: " + userName);
		}
		checkServiceAccess(userName);
		AccessKeyService resource = resourceContext.getResource(AccessKeyService.class);
		return resource.createNewRandomAccessKey(userName);
	}

	/** Revokes the user's access key. */
	@DELETE
	@RequiresNoPermission
	public Response removeAccessKey(@PathParam("user") String userName) throws StorageException {
		if (openGlobalIndex(UserIndex.class).getValue(userName) == null) {
			throw new BadRequestException("User of query target doesn't exist: " + userName);
		}
		checkServiceAccess(userName);
		// The delegated removal returns nothing, so LegacyApiUtils wraps the call into a Response
		// for the legacy client.
		return LegacyApiUtils.apiCallWithSuccess(AccessKeyService.class, resourceContext,
				resource -> resource.removeAccessKey(userName));
	}

	/**
	 * Check access rights for the given user.
	 */
	private void checkServiceAccess(String username) {
		// getUser() is null-checked because the endpoints require no permission; a match on the
		// caller's own name returns at once.
		if (getUser() != null && getUser().getUsername().equals(username)) {
			return;
		}

		// Otherwise the caller needs basic EDIT permission in the USERS scope for this particular
		// user name.
		if (getPermissions().hasBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.EDIT)) {
			return;
		}

		throw new ForbiddenException("You may only edit own user or users for which you have EDIT permissions!");
	}
}
