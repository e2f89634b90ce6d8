package com.melnevo.core.authenticate.github;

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
 * Configuration of a GitHub App: used for the login via GitHub (OAuth), for accessing the repositories of its
 * installations and for receiving its web hooks.
 */
@Option(id = GitHubApplicationDescription.OPTION_ID, name = "GitHub App", multiOption = true, type = EOptionType.SERVER, category = EOptionCategory.GITHUB)
public class GitHubApplicationDescription implements ISsoAuthenticatorOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The option ID. */
	public static final String OPTION_ID = ESsoAuthenticatorType.OptionIds.GITHUB_APPLICATION_OPTION_ID;

	/** The ID of the app. */
	@JsonProperty("appId")
	@OptionFieldDescription(name = "App ID", description = "The ID of the GitHub App.")
	public String appId = "";

	/** The name of the app in its URL (https://github.com/apps/&lt;name&gt;). */
	@JsonProperty("urlName")
	@OptionFieldDescription(name = "App URL name", description = "The name of the app as used in its public URL.")
	public String urlName = "";

	/** The URL of the GitHub server, ending with a slash. */
	@JsonProperty("serverUrl")
	@OptionFieldDescription(name = "Server URL", description = "The URL of the GitHub server, e.g. https://github.com/")
	public String serverUrl = "https://github.com/";

	/** The OAuth client ID of the app. */
	@JsonProperty("clientId")
	@OptionFieldDescription(name = "Client ID", description = "The OAuth client ID of the app.")
	public String clientId = "";

	/** The OAuth client secret of the app. */
	@JsonProperty("clientSecret")
	@OptionFieldDescription(name = "Client secret", description = "The OAuth client secret of the app.")
	public String clientSecret = "";

	/** The private key of the app (PEM). */
	@JsonProperty("privateKey")
	@OptionFieldDescription(name = "Private key", description = "The private key of the app in PEM format.")
	public String privateKey = "";

	/** The secret the web hooks of the app are signed with; unsigned hooks are accepted if empty. */
	@JsonProperty("webhookSecret")
	@OptionFieldDescription(name = "Web hook secret", description = "The secret the web hooks are signed with.")
	public String webhookSecret = "";

	/** Whether unknown GitHub users are created on their first login. */
	@JsonProperty("autoCreateUsers")
	@OptionFieldDescription(name = "Create users", description = "Whether unknown users are created on their first login.")
	public boolean autoCreateUsers = false;

	/** Comma-separated groups new users are added to. */
	@JsonProperty("newUserGroup")
	@OptionFieldDescription(name = "Groups of new users", description = "Comma-separated groups new users are added to.")
	public String newUserGroup = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration config) {
		if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(serverUrl) || !serverUrl.endsWith("/")) {
			return "App ID and server URL (ending with a slash) must be set.";
		}
		return null;
	}

	/** Builds the link to the OAuth login of GitHub, passing app ID, server URL and target in the state. */
	@Override
	public Optional<String> buildRedirectionLink() {
		if (StringUtils.isEmpty(clientId)) {
			return Optional.empty();
		}
		String state = "appId_" + appId + "*SEP*url_" + serverUrl + "*SEP*" + TARGET_PLACEHOLDER;
		return Optional.of(serverUrl + "login/oauth/authorize?client_id="
				+ URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&state=" + state);
	}

	@Override
	public String getDisplayName() {
		return "GitHub";
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.GITHUB;
	}
}
