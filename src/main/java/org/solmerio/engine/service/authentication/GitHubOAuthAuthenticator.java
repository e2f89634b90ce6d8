package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator of users created by a login through GitHub (OAuth): they have no password (see
 * {@link SamlOnlyAuthenticator}).
 */
public class GitHubOAuthAuthenticator extends AuthenticatorBase {

	/** Identifier of this authenticator */
	public static final String AUTHENTICATOR_IDENTIFIER = "GitHubOAuth";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	/** The user may be switched to another authenticator to log in with credentials. */
	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/** Users log in through GitHub only. */
	@Override
	public boolean allowsLogin() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		return false;
	}
}
