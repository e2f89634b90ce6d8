package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Hidden;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enum showing the types of SSO authentication the Melnevo service can use */
@ExportToTypeScript
public enum ESsoAuthenticatorType {

	/**
	 * GitHub Authenticator type
	 */
	GITHUB(OptionIds.GITHUB_APPLICATION_OPTION_ID),
	/**
	 * SAML Authenticator type
	 */
	SAML(OptionIds.SAML_AUTHENTICATOR_OPTION_ID),
	/**
	 * Apple Connect Authenticator type
	 */
	@Hidden
	APPLE_CONNECT(OptionIds.APPLE_CONNECT_AUTHENTICATOR_OPTION_ID),
	/**
	 * Open ID Connect Authenticator
	 */
	OPENID_CONNECT(OptionIds.OPEN_ID_AUTHENTICATOR_OPTION_ID);

	private final String optionName;

	/**
	 * Each constant maps to one of the keys in OptionIds.
	 */
	ESsoAuthenticatorType(String optionName) {
		this.optionName = optionName;
	}

	/**
	 * Returns the option key the constant was created with.
	 */
	public String getOptionName() {
		return optionName;
	}

	/**
	 * Contains the option IDs for different authenticator
	 */
	public static class OptionIds {

		/**
		 * Option keys referenced by the enum constants above.
		 */
		public static final String GITHUB_APPLICATION_OPTION_ID = "auth.github.application";
		public static final String SAML_AUTHENTICATOR_OPTION_ID = "auth.saml";
		public static final String APPLE_CONNECT_AUTHENTICATOR_OPTION_ID = "auth.apple-connect";
		public static final String OPEN_ID_AUTHENTICATOR_OPTION_ID = "auth.openid";

	}

}
