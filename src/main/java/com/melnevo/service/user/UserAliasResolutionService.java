/*
 * Maps each submitted form value to the resolved user's web UI string and returns the value itself
 * when no user is found. Per the operation description, a value may be an alias, username, full
 * name or e-mail address. The lookup is built once per request from the global storage system and
 * reused for every value.
 */
package com.melnevo.service.user;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/** Resolves given user aliases. */
@Path("api/users/names/resolution")
public class UserAliasResolutionService extends ApiBase {

	/**
	 * Returns the resolved users for the given aliases. Aliases that cannot be
	 * resolved are returned unchanged.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Resolve username or alias", description = "Retrieves the usernames for the supplied aliases, usernames, full names or e-mail addresses. For users which cannot be resolved, "
			+ "the supplied value is returned back.", tags = {"Users", "Administration"})
	public List<String> postResolveUserAliases(
			@Parameter(description = "User aliases to resolve") @FormParam("alias") List<String> aliases)
			throws StorageException {
		return resolveUserAliases(aliases);
	}

	private List<String> resolveUserAliases(List<String> aliases) throws StorageException {
		UserAliasLookup userLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<String> users = new ArrayList<>();
		// Output keeps the input's order and length, with one entry per alias including
		// duplicates, so callers can pair results by index.
		for (String alias : aliases) {
			// A null result means unresolved; the alias is then returned unchanged rather than
			// dropped.
			User resolvedUser = userLookup.resolveUserAndSanitize(alias);
			if (resolvedUser != null) {
				users.add(resolvedUser.toWebUIString());
			} else {
				users.add(alias);
			}
		}
		return users;
	}

}
