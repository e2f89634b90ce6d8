package com.melnevo.core.authenticate.openid;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.service.authentication.ESsoAuthenticatorType;
import org.solmerio.engine.service.authentication.ISsoAuthenticatorOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of a login via an OpenID Connect provider. Several providers can be configured, each under its own
 * name.
 */
@Option(id = OpenIdAuthenticationOption.OPTION_ID, name = "OpenID Connect", multiOption = true, type = EOptionType.SERVER, category = EOptionCategory.AUTH)
public class OpenIdAuthenticationOption implements ISsoAuthenticatorOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The option ID. */
	public static final String OPTION_ID = ESsoAuthenticatorType.OptionIds.OPEN_ID_AUTHENTICATOR_OPTION_ID;

	/** The name displayed on the login page. */
	@JsonProperty("displayName")
	@OptionFieldDescription(name = "Display name", description = "The name of the provider shown on the login page.")
	public String displayName = "OpenID Connect";

	/** The authorization endpoint of the provider. */
	@JsonProperty("authorizationEndpoint")
	@OptionFieldDescription(name = "Authorization endpoint", description = "The URL of the authorization endpoint.")
	public String authorizationEndpoint = "";

	/** The token endpoint of the provider. */
	@JsonProperty("tokenEndpoint")
	@OptionFieldDescription(name = "Token endpoint", description = "The URL of the token endpoint.")
	public String tokenEndpoint = "";

	/** The URL the provider redirects to after the login. */
	@JsonProperty("redirectUri")
	@OptionFieldDescription(name = "Redirect URI", description = "The URL of this instance the provider redirects to, "
			+ "e.g. https://example.com/api/auth/openid/authenticate/<name>.")
	public String redirectUri = "";

	/** The client ID registered at the provider. */
	@JsonProperty("clientId")
	@OptionFieldDescription(name = "Client ID", description = "The client ID registered at the provider.")
	public String clientId = "";

	/** The client secret registered at the provider. */
	@JsonProperty("clientSecret")
	@OptionFieldDescription(name = "Client secret", description = "The client secret registered at the provider.")
	public String clientSecret = "";

	/** The claim holding the username; the subject claim if empty. */
	@JsonProperty("usernameField")
	@OptionFieldDescription(name = "Username claim", description = "The claim of the ID token holding the username. "
			+ "The subject is used if empty.")
	public String usernameField = "";

	/** Whether unknown users are created on their first login. */
	@JsonProperty("autoCreateUsers")
	@OptionFieldDescription(name = "Create users", description = "Whether unknown users are created on their first login.")
	public boolean autoCreateUsers = false;

	/** Comma-separated groups new users are added to. */
	@JsonProperty("newUserGroup")
	@OptionFieldDescription(name = "Groups of new users", description = "Comma-separated groups new users are added to.")
	public String newUserGroup = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration config) {
		if (StringUtils.isEmpty(authorizationEndpoint) || StringUtils.isEmpty(tokenEndpoint)
				|| StringUtils.isEmpty(clientId)) {
			return "Authorization endpoint, token endpoint and client ID must be set.";
		}
		return null;
	}

	/** Builds the link to the authorization endpoint, passing the target as state. */
	@Override
	public Optional<String> buildRedirectionLink() {
		if (StringUtils.isEmpty(authorizationEndpoint)) {
			return Optional.empty();
		}
		String separator = authorizationEndpoint.contains("?") ? "&" : "?";
		return Optional.of(authorizationEndpoint + separator + "response_type=code&scope=openid%20profile%20email"
				+ "&client_id=" + encode(clientId) + "&redirect_uri=" + encode(redirectUri) + "&state="
				+ TARGET_PLACEHOLDER);
	}

	/** URL-encodes the value. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.OPENID_CONNECT;
	}

	/** Returns whether unknown users are created on their first login. */
	public boolean getAutoCreateUsers() {
		return autoCreateUsers;
	}

	/** Returns the comma-separated groups new users are added to. */
	public String getNewUserGroup() {
		return newUserGroup;
	}

	/** Returns the claim holding the username. */
	public String getUsernameField() {
		return usernameField;
	}

	/** Returns the token endpoint. */
	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	/** Returns the redirect URI. */
	public String getRedirectUri() {
		return redirectUri;
	}
}
