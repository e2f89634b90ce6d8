package org.solmerio.engine.service.authentication;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.AutomaticSsoLoginRedirectOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Handler for automatically redirecting users to the only configured single sign-on authentication provider.
 */
public class SsoRedirectionHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Server option index.
	 */
	private final ServerOptionIndex serverOptionIndex;

	/**
	 * Create a handler to retrieve the redirect URL from the configured single sign-on options.
	 */
	public SsoRedirectionHandler(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	/**
	 * Compute the single sign-on redirection URL. If one and only one single sign-on provider is configured, return its
	 * redirection URL, and otherwise nothing. The given target must already be encoded appropriately.
	 */
	public Optional<String> getRedirectUrl(String encodedTarget) {
		try {
			boolean isAutomaticSsoLoginRedirectEnabled = AutomaticSsoLoginRedirectOption
					.isAutomaticSsoLoginRedirectEnabled(serverOptionIndex);
			if (!isAutomaticSsoLoginRedirectEnabled) {
				return Optional.empty();
			}
			Optional<String> redirectUrl = getRedirectUrlFromSsoAuthenticators();
			return redirectUrl.map(url -> url.replace(ISsoAuthenticatorOption.TARGET_PLACEHOLDER, encodedTarget));
		} catch (StorageException ex) {
			return Optional.empty();
		}
	}

	/**
	 * Retrieve the redirect of the single sign-on authentication provider if only one exists. Note an empty Optional is
	 * returned if there are multiple authentication providers.
	 */
	private Optional<String> getRedirectUrlFromSsoAuthenticators() throws StorageException {
		List<String> ssoAuthenticatorNames = CollectionUtils.map(ESsoAuthenticatorType.values(),
				ESsoAuthenticatorType::getOptionName);

		Optional<String> result = Optional.empty();

		// Check whether only one single sign-on provider is configured.
		for (String ssoAuthenticatorName : ssoAuthenticatorNames) {
			Map<String, IOption> options = ServerOptionRegistry.getServerMultiOptionAll(ssoAuthenticatorName,
					serverOptionIndex);
			for (IOption value : options.values()) {
				ISsoAuthenticatorOption authenticatorOption = CCSMAssert.checkedCast(value,
						ISsoAuthenticatorOption.class);
				Optional<String> currentAuthenticatorUrl = authenticatorOption.buildRedirectionLink();
				if (result.isPresent() && currentAuthenticatorUrl.isPresent()) {
					LOGGER.error(
							"There are multiple SSO authenticators defined, cannot redirect to SSO login page.");
					return Optional.empty();
				}
				if (currentAuthenticatorUrl.isPresent()) {
					result = currentAuthenticatorUrl;
				}
			}
		}

		if (result.isEmpty()) {
			LOGGER.error("There are no SSO authenticators defined, cannot redirect to SSO login page.");
		}
		return result;
	}
}
