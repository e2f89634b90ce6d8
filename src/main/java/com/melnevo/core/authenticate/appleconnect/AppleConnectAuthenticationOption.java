package com.melnevo.core.authenticate.appleconnect;

import com.fasterxml.jackson.annotation.JsonProperty;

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
 * Configuration of a login via AppleConnect: the user logs in on the AppleConnect login page, which sets a cookie
 * that is validated with the validation service.
 */
@Option(id = AppleConnectAuthenticationOption.OPTION_ID, name = "AppleConnect", multiOption = true, hidden = true, type = EOptionType.SERVER, category = EOptionCategory.AUTH)
public class AppleConnectAuthenticationOption implements ISsoAuthenticatorOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The option ID. */
	public static final String OPTION_ID = ESsoAuthenticatorType.OptionIds.APPLE_CONNECT_AUTHENTICATOR_OPTION_ID;

	/** The name displayed on the login page. */
	@JsonProperty("displayName")
	@OptionFieldDescription(name = "Display name", description = "The name shown on the login page.")
	public String displayName = "AppleConnect";

	/** The login page; the target placeholder is replaced by the target after the login. */
	@JsonProperty("loginUrl")
	@OptionFieldDescription(name = "Login URL", description = "The URL of the login page. " + TARGET_PLACEHOLDER
			+ " is replaced by the URL to return to.")
	public String loginUrl = "";

	/** The URL of the cookie validation service. */
	@JsonProperty("validationUrl")
	@OptionFieldDescription(name = "Validation URL", description = "The URL of the cookie validation service.")
	public String validationUrl = "";

	/** The name of the authentication cookie. */
	@JsonProperty("cookieName")
	@OptionFieldDescription(name = "Cookie name", description = "The name of the authentication cookie.")
	public String cookieName = "";

	/** The ID of the application. */
	@JsonProperty("applicationId")
	@OptionFieldDescription(name = "Application ID", description = "The ID of the registered application.")
	public String applicationId = "";

	/** The admin password of the application. */
	@JsonProperty("applicationAdminPassword")
	@OptionFieldDescription(name = "Application admin password", description = "The admin password of the registered application.")
	public String applicationAdminPassword = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration config) {
		if (StringUtils.isEmpty(validationUrl) || StringUtils.isEmpty(cookieName)) {
			return "Validation URL and cookie name must be set.";
		}
		return null;
	}

	@Override
	public Optional<String> buildRedirectionLink() {
		if (StringUtils.isEmpty(loginUrl)) {
			return Optional.empty();
		}
		return Optional.of(loginUrl);
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.APPLE_CONNECT;
	}

	/** Returns the name of the authentication cookie. */
	public String getCookieName() {
		return cookieName;
	}

	/** Returns the URL of the validation service. */
	public String getValidationUrl() {
		return validationUrl;
	}
}
