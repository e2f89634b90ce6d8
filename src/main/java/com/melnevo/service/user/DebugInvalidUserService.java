/*
 * Finds users visible to the caller who either have no authenticator or whose username matches the
 * forbidden-characters pattern. GET only reports them, while POST repairs them. Both handlers use
 * getInvalidUsers, so they act on the same set. POST deletes users with a bad username through
 * UserUtils, handing it the group, session and access key indexes, and sets every other invalid
 * user's authenticator to DenyAll. Each change is written through the user index together with the
 * service's message broker.
 */
package com.melnevo.service.user;

import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;

/** Service to return a list of the currently invalid users. */
@Path("api/debug/invalid-users")
@ServiceType(EServiceType.DEBUG)
public class DebugInvalidUserService extends ApiBase {

	/** Returns a list of invalid users. */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get invalid users", description = "Returns the inconsistent users.")
	public String getInvalidUsers() throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		List<User> invalidUsers = getInvalidUsers(userIndex);

		// An empty result returns a fixed message instead of the header line.
		if (invalidUsers.size() == 0) {
			return "All good!";
		}

		StringBuilder result = new StringBuilder("Invalid users:\n\n");
		for (User invalidUser : invalidUsers) {
			result.append(formatUser(invalidUser));
			result.append(" authenticator = ");
			// Appended as is, so a user flagged for a missing authenticator shows null here.
			result.append(invalidUser.getAuthenticator());
			result.append("\n");
		}

		return result.toString();
	}

	/** Returns a list of invalid users and fixes all invalid users. */
	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Fix invalid users", description = "Returns invalid users and deletes/fixes them. The authenticator for users without a valid authentication method will be set to 'DenyAll' and users with invalid characters in their username will be deleted (otherwise, nothing is changed).")
	public String fixInvalidUsers() throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		List<User> invalidUsers = getInvalidUsers(userIndex);

		if (invalidUsers.size() == 0) {
			return "No invalid users found. Nothing to do.";
		}

		StringBuilder result = new StringBuilder();

		for (User invalidUser : invalidUsers) {
			// The username check comes first: a user with both problems is deleted rather than
			// having its authenticator set. Any user in the else branch therefore had only a
			// missing authenticator.
			if (!hasValidUsername(invalidUser)) {
				deleteUser(invalidUser, userIndex);
				result.append("Deleted user with invalid username: ");
				result.append(formatUser(invalidUser));
				result.append("\n");
			} else {
				fixAuthenticator(invalidUser, userIndex);
				result.append("Fixed authenticator for user ");
				result.append(formatUser(invalidUser));
				result.append("\n");
			}
		}

		return result.toString();
	}

	private void fixAuthenticator(User invalidUser, UserIndex userIndex) throws StorageException {
		// Changes the user object in place, then persists it; without setUser the change would
		// stay in memory only.
		invalidUser.setAuthenticator("DenyAll");
		userIndex.setUser(invalidUser, serviceInfo.getMessageBroker());
	}

	private void deleteUser(User invalidUser, UserIndex userIndex) throws StorageException {
		// Each deletion opens these three global indexes anew and passes them, with the user
		// index, to UserUtils.
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class);
		UserUtils.deleteUser(invalidUser, userIndex, userGroupIndex, sessionIndex, accessKeyIndex,
				serviceInfo.getMessageBroker());
	}

	private static String formatUser(User invalidUser) {
		return String.format("%s %s [%s]", invalidUser.getFirstName(), invalidUser.getLastName(),
				invalidUser.getUsername());
	}

	private List<User> getInvalidUsers(UserIndex userIndex) throws StorageException {
		// Limited to users the caller's permissions make visible, so invalid users outside that
		// set are neither reported nor changed.
		return PermissionFilterUtils.getVisibleUsers(getPermissions(), userIndex).stream()
				.filter(user -> !hasAuthenticatorSet(user) || !hasValidUsername(user)).collect(Collectors.toList());
	}

	private static boolean hasAuthenticatorSet(User user) {
		return user.getAuthenticator() != null;
	}

	private static boolean hasValidUsername(User user) {
		// Valid when the whole username does not match the forbidden pattern; matches() tests the
		// full string rather than searching inside it.
		return !UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches();
	}

}
