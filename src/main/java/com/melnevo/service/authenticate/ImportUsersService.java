/*
 * Imports one named user from a remote authentication server into the global user index. The
 * server type picks the provider. The provider builds an import strategy bound to the named
 * server's stored options. That strategy then writes into the user index, using the caller's
 * permissions and the message broker. Provider errors for a missing entity become 404, client
 * errors become 400, and all other exceptions propagate unchanged.
 */
package com.melnevo.service.authenticate;

import com.google.common.collect.Iterables;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ImportUsersStrategyBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Import a user from a server service.
 */
@Path("api/auth/import/users")
public class ImportUsersService extends ApiBase {

	/**
	 * Import the selected user.
	 */
	@POST
	@Operation(summary = "Import user", description = "Imports one user from a remote server. Returns the name of the imported user.", tags = "Users", responses = {
			@ApiResponse(responseCode = "404", description = "The given server or user could not be found"),
			@ApiResponse(responseCode = "500", description = "The user already exists") })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	@Path("{userName}")
	public String importUser(
			@Parameter(description = "The name of the user that should be imported.") @PathParam("userName") String userName,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {
		// The same option index goes both to the strategy factory and to performImport, so the
		// server lookup and the import read one view of the server options.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		try {
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
			ImportUsersStrategyBase<?> userImportStrategy = toolProvider.createImportUsersStrategy(optionIndex,
					serverName);
			// getOnlyElement throws if performImport yields no names or more than one. The
			// endpoint therefore returns a name only when exactly one user came back, and returns
			// that user's name.
			return Iterables.getOnlyElement(userImportStrategy.performImport(openGlobalIndex(UserIndex.class),
					optionIndex, userName, getPermissions(), serviceInfo.getMessageBroker()));
		} catch (AuthenticationEntityNotFoundException e) {
			// Rethrown as a JAX-RS NotFoundException so the client gets the documented 404; the
			// original exception is kept as the cause.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			// Client-side failures of the authentication tool are reported as 400 rather than
			// surfacing as a server error.
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
