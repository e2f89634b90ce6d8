/*
 * Returns group names suggested by a remote authentication server for a partial input. The server
 * type selects a tool provider, which builds a group auto-completion strategy from the server
 * options, the stored external credentials and the server name. That strategy then produces
 * suggestions for the input and limit. Not-found and client errors from the authentication layer
 * become 404 and 400; the other declared exceptions propagate.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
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

/**
 * Used to import groups from remote servers (e.g. Crowd)
 */
@Path("api/auth/import/groups/auto-completion-suggestions")
public class ImportGroupsAutoCompletionService extends ApiBase {

	/**
	 * GET single group import autocompletion
	 *
	 * @param toComplete Group name to complete
	 * @param limit      How many results should be returned
	 */
	@GET
	@Operation(summary = "Get auto-completion suggestions", description = "Returns a list of suggested group names for auto-completion.", responses = {
			@ApiResponse(responseCode = "404", description = "The given server could not be found")}, tags = {
			"Users", "Groups"})
	@Path("{input}")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	public List<String> getAutoCompletionSuggestions(
			@Parameter(description = "The current input that should be auto-completed.", required = true) @PathParam("input") String toComplete,
			@Parameter(description = "Maximum number of results to return.") @QueryParam("limit") @DefaultValue("200") int limit,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {

		// Both global indexes are opened before the provider or strategy is created, so a storage
		// failure surfaces first.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);

		try {
			// The provider is chosen by the server type alone; the server name is only passed to
			// the strategy factory.
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
			AutoCompletionStrategyBase<?> userAutoCompletionStrategy = toolProvider.createGroupAutoCompletionStrategy(
					optionIndex, externalCredentialsIndex, serverName);
			// limit defaults to 200 when the query parameter is absent and is passed on unchecked,
			// so a zero or negative value reaches the strategy as given.
			return userAutoCompletionStrategy.getAutoCompletionsAndHandleErrors(toComplete, limit);
		} catch (AuthenticationEntityNotFoundException e) {
			// An AuthenticationEntityNotFoundException becomes HTTP 404 and keeps its message and
			// cause.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			// Client-side tool errors become HTTP 400, again keeping the original exception as the
			// cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
