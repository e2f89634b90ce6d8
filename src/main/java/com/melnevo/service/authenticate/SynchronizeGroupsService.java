/*
 * REST endpoints that synchronize user groups with an external authentication server, either all
 * groups at once or a single group. Both methods open the global indexes they need, ask
 * AuthenticationToolUtils for the provider of the given server type, and have it build a group
 * synchronization strategy for the named server from the server options and external credentials.
 * They then run that strategy with the indexes and the message broker. Failures reported by the
 * tool are mapped to HTTP errors: AuthenticationEntityNotFoundException becomes 404 and
 * AuthenticationToolClientException becomes 400. Other exceptions propagate as declared.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.SynchronizeGroupsStrategyBase;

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
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Provides methods to synchronize user groups with remote authentication servers.
 */
@Path("api/auth/synchronization/groups")
public class SynchronizeGroupsService extends ApiBase {

	/**
	 * Synchronizes all particular groups with the given remote server.
	 */
	@POST
	@Operation(summary = "Synchronize groups",
			description = "Synchronizes all groups with a remote server. Will also automatically update all users in the groups. " +
					"In case groups are deleted on the server, the process will remove all users (and additional remote server information) from them, but will not delete them, in order to preserve access rights. " +
					"Returns a list containing the names of the synchronized groups.", responses = @ApiResponse(responseCode = "404", description = "The given server could not be found"),
			tags = { "Users", "Groups" })
	@RequiresGlobalPermission({ EGlobalPermission.CREATE_USERS, EGlobalPermission.CREATE_GROUPS })
	public List<String> synchronizeAllGroups(
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).",
					required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {

		// The indexes are opened outside the try block, so a StorageException here propagates
		// unchanged rather than being mapped to 404 or 400.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		GlobalAnalysisProgressIndex progressIndex = openGlobalIndex(GlobalAnalysisProgressIndex.class);
		// The permission index is passed only to the all-groups run; the single-group method does
		// not open it.
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);

		try {
			// serverType is bound from the query parameter as an enum value, which selects the
			// provider implementation.
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
			// The strategy is created for the named server using the server options and stored
			// external credentials.
			SynchronizeGroupsStrategyBase<?> synchronizeGroupsStrategy = toolProvider
					.createSynchronizeGroupsStrategy(optionIndex, openGlobalIndex(ExternalCredentialsIndex.class),
							serverName);
			IMessageBroker messageBroker = serviceInfo.getMessageBroker();
			// Returns the names of the synchronized groups as reported by the strategy.
			return synchronizeGroupsStrategy
					.synchronizeAllGroups(serverName, userIndex, groupIndex, optionIndex, progressIndex,
							permissionIndex, messageBroker);
		} catch (AuthenticationEntityNotFoundException e) {
			// The original exception is kept as the cause, and its message becomes the 404 text.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			// Client-side tool errors are reported as 400 with the tool's message.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Synchronizes a particular group with the given remote server.
	 */
	@POST
	@Operation(summary = "Synchronize group",
			description = "Synchronizes the given group with a remote server. Will also automatically update all users in the group. " +
					"In case the group is deleted on the server, the process will remove all users (and additional remote server information) from it, but will not delete it, in order to preserve access rights.",
			responses = @ApiResponse(responseCode = "404", description = "The given server or group could not be found"),
			tags = { "Users", "Groups" })
	@RequiresGlobalPermission({ EGlobalPermission.CREATE_USERS, EGlobalPermission.CREATE_GROUPS })
	@Path("{groupName}")
	public void synchronizeSingleGroup(
			@Parameter(description = "The name of the group that should be synchronized.") @PathParam("groupName") String groupName,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).",
					required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {

		// The same indexes as the all-groups method are opened, except the permission index.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		GlobalAnalysisProgressIndex progressIndex = openGlobalIndex(GlobalAnalysisProgressIndex.class);

		try {
			// Provider and strategy are resolved exactly as in synchronizeAllGroups, so the same
			// server lookup failures apply.
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
			SynchronizeGroupsStrategyBase<?> synchronizeGroupsStrategy = toolProvider
					.createSynchronizeGroupsStrategy(optionIndex, openGlobalIndex(ExternalCredentialsIndex.class),
							serverName);
			IMessageBroker messageBroker = serviceInfo.getMessageBroker();
			// The method returns void, so JAX-RS answers a successful run with 204 No Content.
			synchronizeGroupsStrategy
					.synchronizeSingleGroup(groupName, serverName, userIndex, groupIndex, optionIndex, progressIndex,
							messageBroker);
		} catch (AuthenticationEntityNotFoundException e) {
			// An unknown server or group reported by the tool becomes 404.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
