package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * {@link IUserAuthenticator} which implements the AUTHENTICATOR_IDENTIFIER "DenyAll".
 */
public class DenyAllAuthenticator extends AuthenticatorBase {

	/** The identifier name of this authenticator. */
	public static final String AUTHENTICATOR_IDENTIFIER = "DenyAll";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		// Also the authenticator value given to users created by
		// BearerAuthenticationHelper.createAdminUser.
		return AUTHENTICATOR_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/**
	 * Since this is the deny-all authenticator, it always returns false no
	 * matter what the user, password or optionParameters are.
	 */
	@Override
	public boolean authenticate(User user, byte[] password,
			String optionParameters, ServerOptionIndex serverOptionIndex) {
		// Ignores all arguments, so no password ever authenticates.
		return false;
	}

	@Override
	public boolean allowsLogin() {
		// Overrides the base class default of true.
		return false;
	}
}
