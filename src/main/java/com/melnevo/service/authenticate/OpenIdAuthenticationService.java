/*
 * Implements OpenID Connect login, endpoint discovery and back-channel logout. On the login
 * callback, a connector option is chosen by server name or by default. The code is then exchanged
 * at the token endpoint, and the ID token's JSON payload supplies the user name. The user is
 * looked up, or optionally created, and saved, and its sub, sid and connector name are recorded in
 * OpenIdSessionIndex. Logout later finds the user through that index by sub or sid, invalidates
 * the sessions and deletes the record. Login failures become 302 redirects to named error pages.
 */
package com.melnevo.service.authenticate;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.core.SimpleJwtParser;
import com.atlassian.jwt.exception.JwtParseException;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.authenticate.openid.OpenIdSessionIndex;
import com.melnevo.core.rest.HttpClientUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.authentication.ESsoAuthenticatorType;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles the OpenID Connect authentication, the retrieval of the issuer endpoints and the back-channel logout.
 * The user name is taken from the ID token returned by the token endpoint.
 */
@Path("api/auth/openid")
public class OpenIdAuthenticationService extends SsoAuthenticationServiceBase {

	/**
	 * Downloads and returns the required information from the well-known OpenID configuration endpoint.
	 */
	@GET
	@Path("issuer-endpoints")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Retrieves OpenID endpoints", description = "Tries to retrieve all "
			+ "Melnevo-relevant endpoints from the issuer URL")
	public OpenIdEndpointInfo retrieveEndpoints(@QueryParam("issuer") String issuer) {
		// Issuer "X" and "X/" both become "X/.well-known/openid-configuration", so the issuer may
		// be given with or without a trailing slash.
		HttpGet request = new HttpGet(
				StringUtils.ensureEndsWith(issuer, "/") + ".well-known/openid-configuration");
		try {
			// Only a 200 JSON answer is accepted. The snake_case discovery keys are read through
			// the JsonAlias annotations of OpenIdEndpointInfo.
			return HttpClientUtils.executeAndParseRequest(request, 200, OpenIdEndpointInfo.class, null,
					EMimeType.JSON.getType()
			);
		} catch (ServiceCallException ex) {
			// Any call failure is reported as 500, with the URI that was tried, so an
			// administrator can check the issuer.
			throw new ServerErrorException(
					"OpenID configuration could not be retrieved from " + request.getURI() + ". Please check that the "
							+ "URL is correct or define the endpoints manually.",
					Response.Status.INTERNAL_SERVER_ERROR,
					ex
			);
		}
	}

	/**
	 * Called by the OpenID provider when the user logs out from another service of the provider. Leads to the user
	 * getting invalidated in Melnevo.
	 * Only implemented for the back-channel-logout extension. If no interesting logout token is provided, the REST
	 * method still returns 200, since the request is valid, but no action was done.
	 */
	@POST
	@Operation(summary = "Back channel logout for OpenID", description = "Logs out user from Melnevo. This request is "
			+ "expected to be sent by the OpenID connector when the user logs out from another service.")
	@RequiresNoLogin
	@Path("logout")
	public Response logout(@FormParam("logout_token") String logoutToken) {
		// A request without the form field is treated as a no-op, not as an error.
		if (logoutToken == null) {
			return Response.ok().build();
		}
		try {
			// Only the payload is used: it is mapped into LogoutToken, from which just sub and sid
			// are read.
			Jwt jwt = new SimpleJwtParser().parse(logoutToken);
			LogoutToken userData = JsonUtils.deserializeFromJson(jwt.getJsonPayload(), LogoutToken.class);

			if (StringUtils.isEmpty(userData.sub) && StringUtils.isEmpty(userData.sid)) {
				// Not caught by the catch below, so the caller receives a 400.
				throw new BadRequestException(
						"Logout failed: logout token does neither contain a sub Claim nor a sid Claim.");
			}

			OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
			Optional<String> invalidatedUser = Optional.empty();
			// sub takes priority. sid is tried only when sub is empty or matches no stored user.
			// For example, with an unknown sub and a known sid, the user is found through sid.
			if (!StringUtils.isEmpty(userData.sub)) {
				invalidatedUser = openIdSessionIndex.getUserForSub(userData.sub);
			}
			if (invalidatedUser.isEmpty() && !StringUtils.isEmpty(userData.sid)) {
				invalidatedUser = openIdSessionIndex.getUserForSid(userData.sid);
			}
			// No matching stored login, for example after an earlier logout, still answers 200 and
			// changes nothing.
			if (invalidatedUser.isEmpty()) {
				return Response.ok().build();
			}
			SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
			// Sessions are invalidated before the OpenID record is removed. A repeated logout
			// token for the same user then finds nothing and takes the early 200 path.
			UserUtils.invalidateUserSession(invalidatedUser.get(), sessionIndex, serviceInfo.getMessageBroker());
			openIdSessionIndex.removeDataByUsername(invalidatedUser.get());
			return Response.ok().build();
		} catch (JwtParseException | JsonSerializationException | StorageException ex) {
			// Parse, mapping and storage failures all answer 501 with the exception message rather
			// than propagating.
			return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Logout failed: " + ex.getMessage())
					.build();
		}
	}

	/**
	 * Requires the authentication code and state parameter. The state can
	 * be used to request a specific target URL within Melnevo.
	 */
	@GET
	@Path("authenticate")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects the "
			+
			"user to the target that has been passed in the state parameter or dashboard.html if it does not exist. " +
			"Uses the first OpenID connector for the authentication.")
	@RequiresNoLogin
	public Response authenticateWithoutServerName(
			@Parameter(description = "The authentication code from OpenID.", required = true)
			@QueryParam("code") String code,
			@Parameter(description = "The state that was passed to OpenID.")
			@QueryParam("state") String state,
			@Context HttpHeaders httpHeaders) throws StorageException, AuthenticationToolException {
		// A null server name lets authenticate pick the connector through determineConnectOption
		// and take the name from its result.
		return authenticate(null, code, state, httpHeaders);
	}

	/**
	 * Requires the authentication code and state parameter. The state can
	 * be used to request a specific target URL within Melnevo. Uses the OpenID connector with the specified name.
	 */
	@GET
	@Path("authenticate/{serverName}")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects the "
			+
			"user to the target that has been passed in the state parameter or dashboard.html if it does not exist. " +
			"Uses the OpenID connector with the specified name for the authentication.")
	@RequiresNoLogin
	public Response authenticate(
			@PathParam("serverName") String serverName,
			@Parameter(description = "The authentication code from OpenID.", required = true)
			@QueryParam("code") String code,
			@Parameter(description = "The state that was passed to OpenID.")
			@QueryParam("state") String state,
			@Context HttpHeaders httpHeaders) throws StorageException, AuthenticationToolException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Returns the connector's name together with its option. The name is needed below because
		// serverName may still be null at this point.
		Pair<String, OpenIdAuthenticationOption> connectOptionWithName = AuthenticationToolUtils.determineConnectOption(
				ESsoAuthenticatorType.OPENID_CONNECT.getOptionName(), serverName,
				optionIndex, OpenIdAuthenticationOption.class
		);

		if (serverName == null) {
			// Fills in the resolved name so that the login data stores the connector actually
			// used, not null.
			serverName = connectOptionWithName.getFirst();
		}
		OpenIdAuthenticationOption connectOption = connectOptionWithName.getSecond();
		try {
			TokenResponse tokenResponse = requestTokens(code, connectOption);
			// newUserGroup is split on commas into group names. These groups are used only when a
			// new user is created.
			Optional<User> userOptional = getOrCreateAuthenticatedUser(tokenResponse.idToken,
					connectOption.getAutoCreateUsers(), StringUtils.splitToList(connectOption.getNewUserGroup(), ","),
					serviceInfo.getMessageBroker(), connectOption.getUsernameField(),
					serverName
			);
			// Empty means either that the username claim was missing or that the user does not
			// exist while auto-creation is off. Both cases redirect to the same error page.
			if (userOptional.isEmpty()) {
				throw new RedirectionException(
						"Failed to login via OpenID Connect. User does not exist as a Melnevo User.",
						302,
						buildErrorURI("OpenIdNoSuchMelnevoUser")
				);
			}
			return buildSsoResponse(userOptional.get(), httpHeaders, state);
		} catch (ServiceCallException e) {
			// Raised by the token request, for example on a non-200 answer from the token
			// endpoint.
			throw new RedirectionException(
					"Failed to login via OpenID Connect. Failed to communicate with the OpenID Connect service. " +
							"Possible reasons are certification issues, incorrect client secret or that the service " +
							"is not reachable.",
					302,
					buildErrorURI("OpenIdServiceCallError")
			);
		} catch (IOException | JsonSerializationException | JwtParseException e) {
			// Covers form-entity encoding errors, reading the token response, and parsing or
			// mapping the ID token.
			throw new RedirectionException(
					"Failed to login via OpenID Connect. Response from the OpenID Connect service could not be " +
							"processed. Possible reasons are incompatible settings, please check our documentation " +
							"for details.",
					302,
					buildErrorURI("OpenIdSerializationError")
			);
		}
	}

	/** Gets the data at the first occurrence of fieldName and converts it to a string. */
	private static String getValueAsTextOrNullFromJson(JsonNode userData, String fieldName) {
		// findValue searches the whole tree and returns the first match, so a nested field of the
		// same name can be picked. Jackson's asText gives an empty string for object and array
		// nodes.
		JsonNode node = userData.findValue(fieldName);
		if (node == null) {
			return null;
		}
		return node.asText();
	}

	/**
	 * Parses the ID token payload, derives the user name, then loads or creates the user, saves it
	 * and records sub, sid and connector name for later logout. Returns empty when no name is
	 * found, or when the user is unknown and creation is disabled.
	 */
	private Optional<User> getOrCreateAuthenticatedUser(String idToken, boolean createIfNotExisting,
														Collection<String> groups, IMessageBroker messageBroker,
														String usernameField, String authenticatorName)
			throws StorageException, JwtParseException, JsonSerializationException {
		Jwt jwt = new SimpleJwtParser().parse(idToken);
		JsonNode userData = JsonUtils.deserializeFromJson(jwt.getJsonPayload());
		String sub = getValueAsTextOrNullFromJson(userData, "sub");
		String sid = getValueAsTextOrNullFromJson(userData, "sid");
		// Default behaviour: Use the subject (sub) claim as username
		String userName = sub;
		// A configured username field replaces sub entirely, with no fallback. If usernameField is
		// "preferred_username" and that claim is absent, userName is null and the login fails even
		// when sub is present.
		if (!StringUtils.isEmpty(usernameField)) {
			userName = getValueAsTextOrNullFromJson(userData, usernameField);
		}
		if (userName == null) {
			return Optional.empty();
		}
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		User melnevoUser = userIndex.getValue(userName);
		if (melnevoUser == null) {
			if (!createIfNotExisting) {
				return Optional.empty();
			}
			// New users get their profile from the standard email, given_name and family_name
			// claims; missing claims stay null here.
			String email = getValueAsTextOrNullFromJson(userData, "email");
			String firstName = getValueAsTextOrNullFromJson(userData, "given_name");
			String lastName = getValueAsTextOrNullFromJson(userData, "family_name");
			melnevoUser = convertOpenIdUser(userName, firstName, lastName, email);
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
			UserGroupUtils.addUserToGroups(melnevoUser, groups, groupIndex);
		}
		// Runs for existing users as well as new ones, writing through the message broker.
		userIndex.setUser(melnevoUser, messageBroker);
		OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
		// Keyed by user name. Logout looks this record up by sub or sid, so both values are taken
		// from the ID token even when the name came from another claim.
		openIdSessionIndex.storeLoginDataForUser(melnevoUser.getUsername(),
				new OpenIdSessionIndex.LoginData(sub, sid, authenticatorName)
		);
		return Optional.of(melnevoUser);

	}

	private static User convertOpenIdUser(
			String userName, String firstName, String lastName, String email) {
		// Missing claims become empty strings. The email is normalised first so that the Gravatar
		// hash below never receives null.
		String userEmail = StringUtils.emptyIfNull(email);
		User melnevoUser = new User(userName, StringUtils.emptyIfNull(firstName), StringUtils.emptyIfNull(lastName),
				StringUtils.emptyIfNull(userEmail), "OpenID Connect"
		);
		melnevoUser.setUsesGravatar(true);
		// The hash is computed from the normalised email, which may be empty.
		melnevoUser.setGravatarHash(GitHubUtils.getGravatarHash(userEmail));
		return melnevoUser;
	}

	/**
	 * Makes a POST request to the token endpoint of the OpenID provider in order to exchange the given authentication
	 * code for an access token
	 */
	private static TokenResponse requestTokens(String authenticationCode,
											   OpenIdAuthenticationOption applicationDescription)
			throws ServiceCallException, IOException {
		// Uses the authorization_code grant. The client id and secret travel in the form body
		// together with the code and the configured redirect URI.
		HttpPost postRequest = new HttpPost(applicationDescription.getTokenEndpoint());

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
		parameters.add(new BasicNameValuePair("redirect_uri", applicationDescription.getRedirectUri()));
		parameters.add(new BasicNameValuePair("client_id", applicationDescription.clientId));
		parameters.add(new BasicNameValuePair("client_secret", applicationDescription.clientSecret));
		parameters.add(new BasicNameValuePair("code", authenticationCode));
		// Form-encoded body, as the token endpoint of this grant expects.
		postRequest.setEntity(new UrlEncodedFormEntity(parameters));

		// Only a 200 JSON answer is mapped. Other statuses raise ServiceCallException, which
		// authenticate turns into an error redirect.
		return HttpClientUtils.executeAndParseRequest(
				postRequest, 200, TokenResponse.class, null,
				EMimeType.JSON.getType()
		);
	}

	/**
	 * Reads the snake_case discovery keys through JsonAlias, but serialises with the camelCase
	 * JsonProperty names. The client of retrieveEndpoints therefore sees authorizationEndpoint,
	 * tokenEndpoint and endSessionEndpoint. The token and end-session endpoints may be null.
	 */
	@ExportToTypeScript
	private static class OpenIdEndpointInfo {
		@JsonProperty("authorizationEndpoint")
		@JsonAlias("authorization_endpoint")
		private final String authorizationEndpoint;
		@JsonProperty("tokenEndpoint")
		@JsonAlias("token_endpoint")
		private final @Nullable String tokenEndpoint;
		@JsonProperty("endSessionEndpoint")
		@JsonAlias("end_session_endpoint")
		private final @Nullable String endSessionEndpoint;

		@JsonCreator
		private OpenIdEndpointInfo(
				@JsonProperty("authorizationEndpoint") @JsonAlias("authorization_endpoint") String authorizationEndpoint,
				@JsonProperty("tokenEndpoint") @JsonAlias("token_endpoint") @Nullable String tokenEndpoint,
				@JsonProperty("endSessionEndpoint") @JsonAlias("end_session_endpoint") @Nullable String endSessionEndpoint) {
			this.authorizationEndpoint = authorizationEndpoint;
			this.tokenEndpoint = tokenEndpoint;
			this.endSessionEndpoint = endSessionEndpoint;
		}
	}

	/**
	 * Maps the sid and sub claims of a back-channel logout token. Either may be absent, and logout
	 * requires at least one.
	 */
	private static class LogoutToken {
		@JsonProperty("sid")
		private @Nullable String sid;
		@JsonProperty("sub")
		private @Nullable String sub;
	}

	/**
	 * Maps the token endpoint answer. authenticate uses idToken as the source of the user's
	 * identity.
	 */
	private static class TokenResponse {
		@JsonProperty("access_token")
		private String accessToken;
		@JsonProperty("id_token")
		private String idToken;
	}
}
