/*
 * Keeps the legacy, hidden "github-oauth" callback path working by handing every request to
 * GitHubAuthenticationService. It adds no logic of its own: code, state and headers pass through
 * unchanged. The response, redirects and errors are therefore exactly those of that service's
 * authenticate method.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.LegacyApi;

/** Handles GitHub authentication. */
@LegacyApi
@Hidden
@Path("github-oauth")
public class LegacyGitHubAuthenticationService extends ApiBase {

	/**
	 * Injected by JAX-RS. getResource returns a container-managed instance with its own injections
	 * done, which a plain constructor call would not provide.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Requires the authentication code and state parameter. The state can be used
	 * to request a specific target URL within Melnevo.
	 */
	@GET
	@Operation(summary = "Handles the redirection of the GitHub OAuth authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist.")
	@RequiresNoLogin
	public Response process(
			@Parameter(description = "The authentication code from GitHub.") @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to GitHub.") @QueryParam("state") String state,
			@Context HttpHeaders httpHeaders) throws StorageException, AuthenticationToolException {
		// Any exception thrown by the delegate propagates from here unchanged.
		GitHubAuthenticationService resource = resourceContext.getResource(GitHubAuthenticationService.class);
		return resource.authenticate(code, state, httpHeaders);
	}
}
