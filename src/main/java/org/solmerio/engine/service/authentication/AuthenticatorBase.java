/*
 * Supplies default answers for IUserAuthenticator so subclasses override only what differs:
 * password changes and switching are refused, no new authenticator string is produced, login is
 * allowed, parameters pass through unchanged, and the subclass's identifier serves as both its
 * single name and its display name.
 */
package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for {@link IUserAuthenticator}, which can be derived from.
 */
public abstract class AuthenticatorBase implements IUserAuthenticator {

	/** {@inheritDoc} */
	@Override
	public boolean allowsPasswordChanges() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsSwitching() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(byte[] newPassword) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getAllNames(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// A new mutable list holding exactly one entry, the identifier; the server option index is
		// not consulted.
		List<String> result = new ArrayList<>();
		result.add(getAuthenticatorIdentifier());
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName(String authenticationParameters) {
		// The parameters are ignored, so every configuration shows the same name.
		return getAuthenticatorIdentifier();
	}

	/**
	 * By default login is allowed.
	 */
	@Override
	public boolean allowsLogin() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		return authenticationParameters;
	}
}
