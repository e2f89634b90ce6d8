/*
 * Keeps the legacy, hidden "auth-saml" path working: it receives the form-posted SAMLResponse and
 * hands it, together with the request headers, to SamlAuthenticationService. Login handling and
 * the redirect come entirely from that service.
 */
package com.melnevo.service.authenticate;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.LegacyApi;

/**
 * Handles SAML authentication.
 */
@LegacyApi
@Hidden
@Path("auth-saml")
public class LegacySamlAuthenticationService extends ApiBase {

	/**
	 * Injected by JAX-RS so the delegate is obtained with its own context injection done.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Requires the SAML response of the form-posted request.
	 */
	@POST
	@Operation(summary = "Handles the redirection of the SAML 2.0 Auth authentication.", description = "Redirects the user to the index page.")
	@RequiresNoLogin
	public Response getSamlAuthentication(
			@Context HttpHeaders httpHeaders, @FormParam("SAMLResponse") String content) throws StorageException {
		// The raw form value is passed as is, so a request without the SAMLResponse field reaches
		// the delegate with null content.
		SamlAuthenticationService resource = resourceContext.getResource(SamlAuthenticationService.class);
		return resource.authenticate(httpHeaders, content);
	}
}
