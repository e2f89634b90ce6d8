package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/** This authenticator accepts all passwords and secrets. */
public class AcceptAllAuthenticator extends AuthenticatorBase {

	/** The authenticator identifier used for this authenticator. */
	public static final String AUTHENTICATOR_IDENTIFIER = "AcceptAll";

	@Override
	public String getAuthenticatorIdentifier() {
		// This identifier is the key under which AuthenticationManager stores the instance and the
		// prefix matched in user authenticator strings.
		return AUTHENTICATOR_IDENTIFIER;
	}

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/** Always returns true. */
	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		// The result depends on no argument.
		return true;
	}

}
