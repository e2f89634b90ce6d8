package org.solmerio.engine.service.authentication;

import java.util.Optional;

import org.solmerio.engine.index.shared.IOption;

/**
 * Interface for all options that provide a single sign-on option.
 */
public interface ISsoAuthenticatorOption extends IOption {

	/**
	 * Placeholder used in {@link #buildRedirectionLink()}.
	 */
	public static final String TARGET_PLACEHOLDER = "#TARGET#";

	/**
	 * Builds the link to be used to redirect.
	 */
	Optional<String> buildRedirectionLink();

	/**
	 * Returns name to display in error messages.
	 */
	String getDisplayName();

	/**
	 * Returns the type of single sign-on.
	 */
	ESsoAuthenticatorType getAuthenticatorType();
}
