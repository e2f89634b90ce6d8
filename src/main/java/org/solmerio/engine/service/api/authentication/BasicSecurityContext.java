package org.solmerio.engine.service.api.authentication;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

import org.solmerio.engine.service.shared.data.User;

/**
 * Security context of an authenticated request. Its principal holds the
 * authenticated {@link User}; permissions are not expressed as roles.
 */
public class BasicSecurityContext implements SecurityContext {

	/** The principal of the authenticated user. */
	private final UserPrincipal userPrincipal;

	/** Constructor. */
	public BasicSecurityContext(User user) {
		this.userPrincipal = new UserPrincipal(user);
	}

	/** {@inheritDoc} */
	@Override
	public UserPrincipal getUserPrincipal() {
		return userPrincipal;
	}

	/** Roles are not used, so this is always <code>false</code>. */
	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSecure() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String getAuthenticationScheme() {
		return SecurityContext.BASIC_AUTH;
	}

	/** Principal of an authenticated user. */
	public static class UserPrincipal implements Principal {

		/** The user. */
		private final User user;

		/** Constructor. */
		public UserPrincipal(User user) {
			this.user = user;
		}

		/** Returns the user. */
		public User getUser() {
			return user;
		}

		/** Returns the user name. */
		@Override
		public String getName() {
			return user.getUsername();
		}
	}
}
