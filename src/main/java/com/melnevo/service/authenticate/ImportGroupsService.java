/*
 * Imports one group and its users from a remote authentication server and returns the list of
 * imported user names. The server type picks a tool provider, which builds an import strategy
 * bound to the named server and the stored external credentials. The strategy is then given the
 * group and user indexes, the server options, the group name, the result of getPermissions and the
 * message broker. Not-found and client errors from the authentication layer map to 404 and 400.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ImportGroupsStrategyBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Used to import groups from remote servers (e.g. Crowd)
 */
@Path("api/auth/import/groups")
public class ImportGroupsService extends ApiBase {

	/**
	 * POST group single import
	 *
	 * @param groupName Group to import
	 */
	@POST
	@Operation(summary = "Import group", description = "Imports all users of one group from a remote server. Returns the list of imported user names.", responses = {
			@ApiResponse(responseCode = "404", description = "The given server or group could not be found"),
			@ApiResponse(responseCode = "500", description = "The group already exists")}, tags = {
			"Users", "Groups"})
	@RequiresGlobalPermission({EGlobalPermission.CREATE_USERS, EGlobalPermission.CREATE_GROUPS})
	@Path("{groupName}")
	public List<String> importGroup(
			@Parameter(description = "The name of the group that should be imported.") @PathParam("groupName") String groupName,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {

		// The option index is opened once and shared by the strategy factory and the import call.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		try {
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
			// The credentials index is opened inline, only for building the strategy.
			ImportGroupsStrategyBase<?> groupImportStrategy = toolProvider.createImportGroupsStrategy(optionIndex,
					openGlobalIndex(ExternalCredentialsIndex.class), serverName);

			// The group name from the path is passed through unchanged; this method does no check
			// of its own for an existing group or an empty name.
			return groupImportStrategy.performImport(openGlobalIndex(UserGroupIndex.class),
					openGlobalIndex(UserIndex.class), optionIndex, groupName, getPermissions(),
					serviceInfo.getMessageBroker());
		} catch (AuthenticationEntityNotFoundException e) {
			// An AuthenticationEntityNotFoundException becomes HTTP 404 and keeps its message and
			// cause.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			// Client-side tool errors become HTTP 400, keeping the original exception as the
			// cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
