/*
 * Provides an endpoint that sends a test HTML e-mail to the calling user's own address. The checks
 * run in a fixed order: the address is set, it contains "@", SMTP options with a host exist, and
 * mail notifications are enabled. The first failing check ends the request with a 400 or 404
 * before any sending is attempted. Errors raised while sending surface as the declared
 * MailException.
 */
package com.melnevo.service.mail;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Collections;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Callers need the global EDIT_SERVER_OPTIONS permission.
 */
@Path("api/mail-settings/test")
public class MailTestService extends ApiBase {

	/** Allows to test sending of e-mail. */
	@POST
	@Operation(summary = "Send test e-mail", description = "Allows to test sending of e-mails. This will " +
			"attempt to send an e-mail to the e-mail address of the current user.", tags = "Debugging", responses = {
			@ApiResponse(responseCode = "400", description = "The e-mail of the current user is invalid or not configured, " +
					"or mail notifications are disabled"),
			@ApiResponse(responseCode = "404", description = "No mail server configured.")})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public void sendTestEmail() throws StorageException, MailUtils.MailException {
		String emailAddress = getUser().getEmailAddress();
		if (StringUtils.isEmpty(emailAddress)) {
			throw new BadRequestException("The e-mail address of the current user is not configured!");
		}
		// This is the only format check, so "user.example" is rejected while "a@b" passes.
		if (!emailAddress.contains("@")) {
			throw new BadRequestException("The e-mail address of the current user is invalid: " + emailAddress);
		}

		SmtpServerOptions mailOptions = MailUtils.getMailOptions(getGlobalStorageSystem());
		// Missing options and options with an empty host are both treated as an unconfigured
		// server and produce a 404.
		if (mailOptions == null || StringUtils.isEmpty(mailOptions.host)) {
			throw new NotFoundException("No mail server configured. Please configure the server in the Mail Server " +
					"Settings.");
		}

		MailNotificationOption notificationOption =
				MailUtils.getNotificationOption(IndexUtils.openServerOptionIndex(getGlobalStorageSystem()));

		// SMTP settings alone are not enough: mail is sent only when the notification option also
		// enables it.
		if (!notificationOption.isMailsActivated) {
			throw new BadRequestException("Warning: Mail notifications are disabled, no email can be sent. Check 'Mail Notification Settings'!");
		}

		// The mail helper is built from the SMTP options already checked above, and the message
		// goes only to the caller's own address.
		MailUtils mailUtils = new MailUtils(mailOptions);
		mailUtils.sendHtmlMail(Collections.singletonList(emailAddress), "Melnevo Test Mail",
				"If you received this e-mail, <b>Melnevo's</b> mail support is configured correctly.",
				getGlobalStorageSystem());
	}
}
