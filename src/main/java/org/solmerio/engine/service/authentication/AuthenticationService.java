/*
 * Exposes REST endpoints that report which authenticators are configured and what each allows,
 * tell whether a caller may change a given password, and change a password after re-authenticating
 * with the old one. Each handler opens the global user index, reduces the user's stored
 * authenticator string to a name with AuthenticationManager, and asks the matching
 * IUserAuthenticator for its capabilities. Password arrays pass through LoginService.wipeAfterUse,
 * so the characters are zeroed once converted and the bytes once consumed.
 */
package org.solmerio.engine.service.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * REST services for authentication related tasks.
 */
@Path("api/authentication")
public class AuthenticationService extends ApiBase {

	/** Generate the authenticator display map. */
	@GET
	@Operation(summary = "Get authenticator", description = "Retrieves authenticator information", tags = { "Users",
			"Administration" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	public AuthenticatorMappingReply getAuthenticatorInformation() throws StorageException {
		// Uses the same lookup as the per-user variant with an empty name; if no stored user
		// matches it, the reply's active entry holds the fallback name.
		return createAuthenticatorDisplayMap("");
	}

	/** Generate the authenticator display map. */
	@GET
	@Operation(summary = "Get authenticator", description = "Retrieves authenticator information", tags = { "Users",
			"Administration" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.USERS, permissions = EBasicPermission.EDIT, entityPathParameter = "username")
	@Path("{username}")
	public AuthenticatorMappingReply getAuthenticatorInformation(
			@Parameter(description = "User to retrieve authentication info for") @PathParam("username") String username)
			throws StorageException {
		// An unknown user name still yields the full capability maps, with the fallback active
		// name.
		return createAuthenticatorDisplayMap(username);
	}

	/** Returns information about the possibility to change password of a specific user. */
	@GET
	@Operation(summary = "Is allowed to change password", description = "Determines if the user is allowed to change the password of a specific user", tags = {
			"Users", "Administration" })
	@RequiresNoPermission
	@Path("passwords/{username}")
	public boolean canChangePassword(
			@Parameter(description = "The name of the user the permission on whose password is being checked") @PathParam("username") String username)
			throws StorageException {
		UserIndex index = openGlobalIndex(UserIndex.class);
		User user = index.getValue(username);
		// Only a caller asking about their own account can get true; a missing user or any other
		// name returns false before any authenticator is consulted.
		if (user == null || !username.equals(getUser().getUsername())) {
			return false;
		}
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		// The stored authenticator string is reduced to the name the manager registers
		// authenticators under, and that authenticator decides the answer.
		String authName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		return authManager.getAuthenticator(authName).allowsPasswordChanges();
	}

	/** Actually performs a password change. */
	@PUT
	@Operation(summary = "Update password", description = "Updates the user password", tags = { "Administration",
			"Users" }, responses = {
					@ApiResponse(responseCode = "400", description = "Empty password provided"
							+ " or authenticator does not allow password changes"),
					@ApiResponse(responseCode = "404", description = "User could not be found") })
	@RequiresBasicPermission(scope = EBasicPermissionScope.USERS, permissions = EBasicPermission.EDIT, entityPathParameter = "username")
	@Path("{username}")
	public void updatePassword(@RequestBody(required = true) PasswordChangeRequest changeRequest) throws StorageException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		UserIndex index = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		// Re-authenticates with the old password, which is converted to bytes and wiped; the user
		// comes from the request body's username, not from the path parameter. A null result from
		// authenticate is reported as 404 below.
		User user = LoginService.wipeAfterUse(changeRequest.oldPassword,
				passwordBytes -> authManager.authenticate(changeRequest.username, passwordBytes,
						index, optionIndex, true));
		if (user == null) {
			throw new NotFoundException("User " + changeRequest.username + " could not be found!");
		} else if (isEmptyPassword(changeRequest.newPassword)) {
			throw new BadRequestException("Cannot set empty password!");
		}

		// Re-reads the stored record under the name authentication returned, so the change is
		// applied to the index's current copy of the user.
		user = index.getValue(user.getUsername());
		String authenticatorName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		// The check uses the user's own authenticator, so a user on an authenticator without
		// password support gets 400 even with a correct old password.
		if (!authenticator.allowsPasswordChanges()) {
			throw new BadRequestException("The authenticator does not allow password changes!");
		}

		// The new password is encoded, wiped, and turned by the same authenticator into a fresh
		// authenticator string that replaces the old one on the user.
		String authenticatorString = LoginService.wipeAfterUse(changeRequest.newPassword,
				authenticator::generateNewAuthenticator);
		user.setAuthenticator(authenticatorString);
		index.setUser(user, serviceInfo.getMessageBroker());
	}

	/** Input descriptor for password change. */
	@ExportToTypeScript
	private static class PasswordChangeRequest {

		/** The name of the user whose password to change. */
		@JsonProperty("username")
		public String username;

		/** The current password. */
		@JsonProperty("oldPassword")
		public char[] oldPassword;

		/** The new password. */
		@JsonProperty("newPassword")
		public char[] newPassword;
	}

	/** Returns a mapping from authenticator to display names and capabilities. */
	private AuthenticatorMappingReply createAuthenticatorDisplayMap(String username)
			throws StorageException {
		// A name with no stored user yields null, which the static overload handles.
		UserIndex index = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		User user = index.getValue(username);
		return createAuthenticatorDisplayMap(optionIndex, user);
	}

	/** Returns the authenticator capabilities and the active authenticator of the given user. */
	private static AuthenticatorMappingReply createAuthenticatorDisplayMap(ServerOptionIndex optionIndex,
			User user) throws StorageException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();

		AuthenticatorMappingReply reply = new AuthenticatorMappingReply();
		// Both maps are keyed by the full authenticator string from the server options, while
		// capabilities come from the authenticator registered under its reduced name.
		for (String authenticatorString : authManager.getAuthenticatorNames(optionIndex)) {
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticatorString);
			IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
			reply.canChangePassword.put(authenticatorString, authenticator.allowsPasswordChanges());
			reply.canSwitchAuthenticator.put(authenticatorString, authenticator.allowsSwitching());
		}

		// Without a user the active entry is the fixed fallback name; otherwise the user's
		// authenticator renders its display name from the full stored string.
		if (user == null) {
			reply.active = "HashedStored";
		} else {
			String authenticator = user.getAuthenticator();
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticator);
			reply.active = authManager.getAuthenticator(authenticatorName).getDisplayName(authenticator);
		}
		return reply;
	}

	/** Whether password is treated as empty and not accepted */
	public static boolean isEmptyPassword(char[] password) {
		// Null, zero length or whitespace only counts as empty: for example {' ', '\t'} returns
		// true, while {' ', 'a'} returns false at the first non-whitespace character.
		if (password == null || password.length == 0) {
			return true;
		}
		for (char character : password) {
			if (!Character.isWhitespace(character)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reply type for the {@link AuthenticationService#createAuthenticatorDisplayMap(String)} REST request handler. We
	 * need this to define a basic type (instead of using one of the standard java maps) which can be exported to
	 * Typescript.
	 */
	@ExportToTypeScript
	private static class AuthenticatorMappingReply {

		/**
		 * A mapping (by authenticator) of whether the authenticator allows password changes.
		 */
		@JsonProperty("canChangePassword")
		public Map<String, Boolean> canChangePassword = new HashMap<>();

		/**
		 * A mapping (by authenticator) between if the authenticator supports switching to the authenticator.
		 */
		@JsonProperty("canSwitchAuthenticator")
		public Map<String, Boolean> canSwitchAuthenticator = new HashMap<>();

		/** The display name of the active authenticator. */
		@JsonProperty("active")
		public String active = null;
	}
}
