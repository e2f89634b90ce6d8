package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator used when user is only authenticated through SAML
 */
public class SamlOnlyAuthenticator extends AuthenticatorBase {

	/** Identifier of this authenticator */
	public static final String AUTHENTICATOR_IDENTIFIER = "SAML only";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	/**
	 * SamlOnlyAuthenticator allows users to be switched, so that they can use SAML at all. This way we will block
	 * users at the latest when they try to log in credentials based.
	 */
	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/** User must switch to another authenticator before being able to login with credentials */
	@Override
	public boolean allowsLogin() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		// returning true here would mean that users with "SAML only" as their authenticator could perform a basic
		// authentication with their username and any password.
		return false;
	}
}
