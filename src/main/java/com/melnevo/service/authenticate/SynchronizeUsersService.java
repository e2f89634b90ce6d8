/*
 * REST endpoints that synchronize users with an external authentication server, either all users
 * or one user already stored in Melnevo. Both endpoints get a user synchronization strategy from
 * the provider for the server type and name through getSynchronizeUsersStrategy. They then run it
 * with the server options, the user index and the message broker. Tool errors are mapped the same
 * way in both: AuthenticationEntityNotFoundException becomes 404 and
 * AuthenticationToolClientException becomes 400.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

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

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Provides methods to synchronize users with remote authentication servers.
 */
@Path("api/auth/synchronization/users")
public class SynchronizeUsersService extends ApiBase {

	/**
	 * Synchronizes all particular users with the given remote server.
	 */
	@POST
	@Operation(summary = "Synchronize users",
			description = "Synchronizes all users with a remote server. Returns the names of updated users.",
			responses = @ApiResponse(responseCode = "404", description = "The given server could not be found"),
			tags = { "Users" })
	@RequiresGlobalPermission({ EGlobalPermission.CREATE_USERS })
	public List<String> synchronizeUsers(
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).",
					required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {

		// The indexes are opened before the try block, so storage failures here propagate
		// unchanged.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		try {
			UserSynchronizeStrategyBase<?> synchronizeUsersStrategy = getSynchronizeUsersStrategy(serverName,
					serverType, optionIndex);
			IMessageBroker messageBroker = serviceInfo.getMessageBroker();

			// Returns the names of the updated users as reported by the strategy.
			return synchronizeUsersStrategy.synchronizeUsers(optionIndex, userIndex, messageBroker);
		} catch (AuthenticationEntityNotFoundException e) {
			// The tool's message becomes the 404 text, and the original exception is kept as the
			// cause.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Synchronizes a particular user with the given remote server.
	 */
	@POST
	@Operation(summary = "Synchronize user",
			description = "Synchronizes the given user with a remote server.",
			responses = @ApiResponse(responseCode = "404", description = "The given server or group could not be found"),
			tags = { "Users" })
	@RequiresGlobalPermission({ EGlobalPermission.CREATE_USERS })
	@Path("{userName}")
	public void synchronizeUser(
			@Parameter(description = "The name of the user that should be synchronized.") @PathParam("userName") String userName,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).",
					required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		try {
			// The strategy is built before the user is looked up, so errors from creating it are
			// raised even when the user does not exist.
			UserSynchronizeStrategyBase<?> synchronizeUsersStrategy = getSynchronizeUsersStrategy(serverName,
					serverType, optionIndex);
			IMessageBroker messageBroker = serviceInfo.getMessageBroker();

			User user = userIndex.getValue(userName);
			// This NotFoundException is not one of the caught types, so it leaves the method
			// directly as a 404.
			if (user == null) {
				throw new NotFoundException("User not found: " + userName);
			}
			// Only a user already stored in Melnevo can be synchronized. This endpoint never
			// creates one.
			synchronizeUsersStrategy.synchronizeUser(optionIndex, userIndex, user, messageBroker);
		} catch (AuthenticationEntityNotFoundException e) {
			// The void method answers 204 on success; tool-reported missing entities become 404.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Shared by both endpoints. It resolves the provider for the server type and builds a user
	 * synchronization strategy for the named server from the option index.
	 */
	private static UserSynchronizeStrategyBase<?> getSynchronizeUsersStrategy(
			@QueryParam("server-name") @Parameter(description = "The name of the remote server.",
					required = true) String serverName,
			@QueryParam("server-type") @Parameter(description = "The type of the remote server (e.g. ldap or crowd).",
					required = true) EAuthenticationTool serverType, ServerOptionIndex optionIndex)
			throws StorageException, AuthenticationToolException {
		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
		// Unlike the group strategy, this one is built from the server options alone, with no
		// external credentials index.
		return toolProvider.createSynchronizeUsersStrategy(optionIndex, serverName);
	}

}
