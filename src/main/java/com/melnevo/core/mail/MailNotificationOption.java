/*
 * Declares the server option stored under the id email.notification, holding a single flag that
 * defaults to false. MailUtils.getNotificationOption reads it from a server option index.
 */
package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Whether this instance sends notification e-mails at all. */
@Option(id = MailNotificationOption.OPTION_ID, type = EOptionType.SERVER, category = EOptionCategory.EMAIL, name = MailNotificationOption.OPTION_NAME, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
public class MailNotificationOption implements IOption {

	/**
	 * Kept fixed so that stored instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	/** Option's identifier */
	public static final String OPTION_ID = "email.notification";

	/** Option's name */
	public static final String OPTION_NAME = "Mail Notification Settings";

	/** Whether e-mail notifications are sent. */
	@JsonProperty("mails-activated")
	@OptionFieldDescription(name = "Send e-mail notifications", description = "Whether this instance sends notification e-mails.")
	public boolean isMailsActivated = false;

	/**
	 * Any flag value is acceptable, so there is nothing to check.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Null reports no problem, as SmtpServerOptions.validate does for a valid port.
		return null;
	}
}
