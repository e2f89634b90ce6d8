package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enables automatic redirection to the SSO login page within Melnevo.
 */
@Option(id = AutomaticSsoLoginRedirectOption.OPTION_ID, name = AutomaticSsoLoginRedirectOption.OPTION_NAME, multiOption = false, type = EOptionType.SERVER, category = EOptionCategory.AUTH, orderingHint = 50)
@IndexValueClass(containedInBackup = true)
public class AutomaticSsoLoginRedirectOption implements IOption {

	/**
	 * Option instances are stored through a serialization-based index, so changing this value can
	 * make previously stored instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "ts.sso-login-redirect";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Single sign-on (SSO)";

	/** If true, the user gets automatically redirected to the SSO page */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable Automatic Login Page Redirection",
			description = "Redirect automatically to the SSO login page when the user is not logged in, instead of displaying the custom login page of Melnevo. " +
					"This option works only if exactly one SSO connection is set in the Authentication settings. The redirection is not triggered when the login.html is opened explicitly.")
	public boolean enabled = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns true if the automatic redirection to the SSO login page is enabled. */
	public static boolean isAutomaticSsoLoginRedirectEnabled(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// Reads from the index the caller passes in, rather than opening one from global storage
		// like the other option accessors.
		return ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_ID, AutomaticSsoLoginRedirectOption.class, serverOptionIndex).enabled;
	}

}
