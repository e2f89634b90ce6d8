/*
 * Handles a legacy PUT that creates or updates one named external tool account. It checks the
 * body's name against the path and picks the permission check by whether the account already
 * exists. It then stores the credentials as resolved through a replacing provider, and makes the
 * caller owner only when the account is new.
 */
package com.melnevo.service.accounts;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.Tags;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Creates and updates the accounts of external tools ({@link ExternalCredentials} in the
 * {@link ExternalCredentialsIndex}), which the connectors name in their option "Account".
 */
@LegacyApi
@Path("external-credentials/{credentialsName}")
public class LegacyExternalCredentialsService extends ApiBase {

	/**
	 * Creates the account or replaces the stored one through a {@link ReplacingExternalCredentialsProvider}, so a
	 * masked password keeps the stored password. The creator becomes the owner of a new account.
	 */
	@PUT
	@RequiresNoPermission(description = "Requires Create External Accounts for a new account and the edit "
			+ "permission on an existing one.")
	@Operation(summary = "Create or update external account",
			description = "Stores the account of an external tool under the given name.",
			tags = Tags.EXTERNAL_CREDENTIALS,
			responses = @ApiResponse(responseCode = "400",
					description = "The name in the body is not the name of the path."))
	public Response putExternalCredentials(@PathParam("credentialsName") String credentialsName,
			@RequestBody(required = true) ExternalCredentials credentials) throws StorageException {
		// A null body, or a body whose name differs from the path, such as path "jira" and body
		// "jira2", is rejected before any index is opened.
		if (credentials == null || !credentialsName.equals(credentials.credentialsName)) {
			throw new BadRequestException("Account name given in path and entity must match!");
		}
		ExternalCredentialsIndex index = openGlobalIndex(ExternalCredentialsIndex.class);
		// Existence is read once, before the write, and reused afterwards, since a later read
		// would always find the account and skip the ownership step.
		boolean exists = index.getExternalCredentials(credentialsName) != null;
		if (exists) {
			// An existing account needs edit permission on that account, and a new one needs the
			// global create permission; a failing check throws before anything is stored.
			getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, credentialsName,
					EBasicPermission.EDIT);
		} else {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);
		}
		// The provider is built over the index and the sent credentials, then asked for the same
		// name, so its result rather than the raw body is stored.
		index.setValue(credentialsName, new ReplacingExternalCredentialsProvider(index, credentialsName, credentials)
				.getExternalCredentials(credentialsName));
		if (!exists) {
			// Ownership is granted only after the value is written and only for a new account.
			getPermissions().createPermissionModifier()
					.makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, credentialsName);
		}
		return LegacyApiUtils.plainTextSuccess();
	}
}
