/*
 * Handles SAML 2.0 sign-in and helps administrators set up an identity provider. The authenticate
 * endpoint parses the posted SAMLResponse against every SAML server option, then looks up the
 * resulting user name in the user index. If no user is found, it may create one from the matched
 * option's settings, and finally it hands off to buildSsoResponse for the session cookie and
 * redirect. Both sp-configuration endpoints build service provider metadata XML, from a stored
 * option or from a posted one, and get the consumer URL from determineServiceLocationUrl, which
 * adds notes to a shared hints list. The idp-metadata endpoint fetches identity provider metadata
 * over HTTP for administrators.
 */
package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlConfigurationCache;
import com.melnevo.core.authenticate.saml.SamlUser;
import com.melnevo.core.authenticate.saml.SamlUtils;
import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.authentication.ESsoAuthenticatorType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Contains everything related to SAML 2.0 Authentication for Melnevo
 * </p>
 */
@Path("api/auth/saml")
public class SamlAuthenticationService extends SsoAuthenticationServiceBase {

	private static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * {@link RequiresNoLogin} because this request authenticates the user.
	 */
	@POST
	@Path("authenticate")
	@Operation(summary = "Handles the redirection of the SAML 2.0 Auth authentication.", description = "Redirects the user to the target in their URL.")
	@RequiresNoLogin
	public Response authenticate(@Context HttpHeaders httpHeaders,
			@FormParam(SAML_RESPONSE_PARAMETER) String samlResponse) throws StorageException {
		// An empty response is rejected with 400 before any parsing or index access happens.
		if (StringUtils.isEmpty(samlResponse)) {
			throw new BadRequestException("Invalid SAML response! Expecting parameter " + SAML_RESPONSE_PARAMETER
					+ " in body!");
		}
		// Every configured SAML option is passed in. The returned user records which one matched,
		// and createMelnevoUser reads that later through getSamlServer.
		SamlUser samlUser = SamlConfigurationCache.getInstance().getUserFromResponse(samlResponse, getSamlOptions());
		// The Melnevo user name comes from the parsed SAML user, never from a request parameter.
		String userName = samlUser.getMelnevoUserName();

		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		User user = userIndex.getValue(userName);
		if (user == null) {
			// check if maybe users should get created automatically
			user = createMelnevoUser(samlUser, userName);
		}
		// Reached only when the matching server has auto creation turned off. Otherwise
		// createMelnevoUser returns a user or throws.
		if (user == null) {
			throw new NotFoundException(
					"User " + userName + " doesn't exist in Melnevo. Please contact your administrator.");
		}
		// The redirect target is fixed to index.html. buildSsoResponse falls back to
		// dashboard.html only when the target is empty, and it still rejects users marked
		// deny-all.
		return buildSsoResponse(user, httpHeaders, "index.html");
	}

	/**
	 * Creates a new Melnevo user from the given SAML user (if auto creation is enabled).
	 */
	private User createMelnevoUser(SamlUser samlUser, String userName) throws BadRequestException, StorageException {
		// This is the option that matched the response in authenticate, so its attribute names and
		// auto-creation settings apply to this user.
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		// Returning null here makes authenticate throw a 404 for the unknown user.
		if (!samlServer.autoCreateUsers) {
			return null;
		}

		// The mail, first name and last name attribute names are read from the matched option, so
		// each configured identity provider can use its own attribute naming.
		String mail = StringUtils.emptyIfNull(samlUser.getAttribute(samlServer.mailAttribute));
		String firstName = StringUtils.emptyIfNull(samlUser.getAttribute(samlServer.firstNameAttribute));
		String lastName = StringUtils.emptyIfNull(samlUser.getAttribute(samlServer.lastNameAttribute));
		User user = new User(userName, firstName, lastName, mail, "SAML only");

		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		// The default group is checked before anything is written, so an unknown group leaves no
		// half-created user behind.
		if (groupIndex.getValue(samlServer.newUserGroup) == null) {
			throw new BadRequestException(
					"Default user group " + samlServer.newUserGroup + " is not known to Melnevo. Please contact your administrator.");
		}

		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		// Group membership is added to the user object before setUser stores it, so the stored
		// user already carries the group.
		UserGroupUtils.addUserToGroups(user, Collections.singleton(samlServer.newUserGroup), groupIndex);
		userIndex.setUser(user, getIndexLayer().getMessageBroker());

		// new user was added to the groups => invalidate cache
		UserGroupUtils.invalidateCaches(getIndexLayer().getMessageBroker());
		return user;
	}

	/**
	 * Looks up all SAML authentication options registered in the server options index.
	 */
	private List<SamlAuthenticationOption> getSamlOptions() throws StorageException {
		// Collects every multi-option registered under the SAML option name and casts each value
		// to SamlAuthenticationOption for the response parser.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		return CollectionUtils
				.map(ServerOptionRegistry.getInstance()
						.getServerMultiOptionAll(ESsoAuthenticatorType.SAML.getOptionName(), optionIndex).values(),
						option -> (SamlAuthenticationOption) option);
	}

	/**
	 * @see SamlServiceProviderConfiguration
	 */
	@GET
	@Path("sp-configuration")
	@Operation(summary = "Returns the configuration of the service provider that is stored at the named option.", description = "This is meant to simplify the configuration of the identity provider.")
	@RequiresNoLogin
	@Produces(MediaType.APPLICATION_XML)
	public Response getStoredServiceProviderConfiguration(@QueryParam("name") String name) {
		try {
			// Stored options are keyed as "server:" plus the name, so the name "corp" looks up
			// "server:corp".
			IOption option = openGlobalIndex(ServerOptionIndex.class).getOption("server:" + name);
			// instanceof is also false for null, so both a missing option and an option of another
			// type give the same 400.
			if (!(option instanceof SamlAuthenticationOption)) {
				throw new BadRequestException("No SAML configuration of this name found: " + name);
			}

			// determineServiceLocationUrl may add a note here and return null when no base URL is
			// set; the XML is still built in that case.
			List<String> hints = new ArrayList<>();
			String xml = SamlUtils.createServiceProviderConfiguration((SamlAuthenticationOption) option,
					determineServiceLocationUrl(hints), hints);
			// The XML string is sent as bytes with the XML media type declared in @Produces.
			return Response.ok(StringUtils.stringToBytes(xml), MediaType.APPLICATION_XML_TYPE).build();
		} catch (StorageException e) {
			// A storage failure while reading options is reported to the caller as 400, not 500.
			throw new BadRequestException(e);
		}
	}

	/**
	 * Downloads the SAML metadata from the given URL.
	 */
	@GET
	@Path("idp-metadata")
	@Operation(summary = "Returns the SAML metadata from the given URL.", description = "This is meant to simplify SAML configuration in Melnevo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getIdentityProviderMetadata(@QueryParam("idp-url") String idpUrl) throws IOException {
		// OkHttp's Request.Builder.url throws IllegalArgumentException when the query value is not
		// an http or https URL.
		Request request = new Request.Builder().url(idpUrl).build();
		// try-with-resources closes the OkHttp response and its body on every path, including the
		// error throw below.
		try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
			// The body is read before the status check so that the error branch can log it.
			String responseBody = response.body().string();
			if (!response.isSuccessful()) {
				// Only the first 1024 characters of the body are logged, which keeps large error
				// pages out of the log.
				LOGGER.error("HTTP Error code " + response.code() + " when retrieving metadata from '" + idpUrl
						+ "'. Response starts with:\n" + StringUtils.truncateWithEllipsis(responseBody, 1024));
				// The upstream status message is forwarded as a 500 to the caller.
				throw new InternalServerErrorException(response.message());
			}
			return responseBody;
		}
	}

	/**
	 * @see SamlServiceProviderConfiguration
	 * @see #getStoredServiceProviderConfiguration(String)
	 */
	@POST
	@Path("sp-configuration")
	@Operation(summary = "Returns the configuration of the service provider that is passed to this service.", description = "This is meant to simplify the configuration of the identity provider.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public SamlServiceProviderConfiguration getEditedServiceProviderConfiguration(@QueryParam("name") String name,
			SamlAuthenticationOption option) {
		// Notes from determineServiceLocationUrl and createServiceProviderConfiguration collect
		// here and are returned to the frontend alongside the XML.
		List<String> hints = new ArrayList<>();

		try {
			// Uses the same "server:" key scheme as the GET endpoint. When no option is stored
			// under the name, the posted option is used as it stands.
			IOption existingOption = openGlobalIndex(ServerOptionIndex.class)
					.getOption("server:" + name);
			if (existingOption != null) {
				// take over the settings of the already stored option
				option.integrateExistingOption(existingOption);
			}

			return new SamlServiceProviderConfiguration(
					SamlUtils.createServiceProviderConfiguration(option, determineServiceLocationUrl(hints), hints),
					hints);
		} catch (BadRequestException | StorageException e) {
			// Failures become a normal response with placeholder XML and a single hint, so the
			// frontend shows the message instead of an HTTP error. Hints gathered before the
			// failure are not included.
			return new SamlServiceProviderConfiguration("<missing>",
					Collections.singletonList("Failed to create metadata: " + e.getMessage()));
		}
	}

	/**
	 * Creates the URL to which the Identity Provider should redirect to upon successful login.
	 */
	private String determineServiceLocationUrl(List<String> hints) throws StorageException {
		// The base URL is read from the server options.
		String baseUrl = BaseUrlOption.getBaseUrl(openGlobalIndex(ServerOptionIndex.class));
		if (baseUrl == null) {
			hints.add("Base URL not yet configured, so location of consumer service is missing!");
			return null;
		}

		// Strips one leading and one trailing slash, then adds a single trailing slash if anything
		// remains. For example, a prefix of "/melnevo/" becomes "melnevo/", so a base B yields B +
		// "melnevo/api/auth/saml/authenticate". An empty prefix yields B +
		// "api/auth/saml/authenticate".
		String urlPrefix = StringUtils
				.stripSuffix(StringUtils.stripPrefix(serviceInfo.getServerConfiguration().getUrlPrefix(), "/"), "/");
		if (!StringUtils.isEmpty(urlPrefix)) {
			urlPrefix = urlPrefix + "/";
		}

		// The path matches this class's @Path plus the authenticate endpoint, so the identity
		// provider posts back to authenticate.
		return baseUrl + urlPrefix + "api/auth/saml/authenticate";
	}

	/**
	 * Contains the Service Provider metadata XML configuration as well as additional information that can be used by
	 * the frontend to help the user with configuring the Identity Provider.
	 */
	@ExportToTypeScript
	private static class SamlServiceProviderConfiguration {

		/**
		 * Serialized under the name "hints"; filled only through the constructor.
		 */
		@JsonProperty("hints")
		private final List<String> hints = new ArrayList<>();

		@JsonProperty("metadataXml")
		private final String metadataXml;

		/**
		 * The given hints are copied into this object's own list, so later changes to the caller's
		 * list do not affect it.
		 */
		public SamlServiceProviderConfiguration(String metadataXml, List<String> hints) {
			this.metadataXml = metadataXml;
			this.hints.addAll(hints);
		}
	}
}
