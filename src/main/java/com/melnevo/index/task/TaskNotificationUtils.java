package com.melnevo.index.task;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Notifies the author and the assignee of a task by e-mail when the task is created or commented on, unless they are
 * the acting user. Nothing is sent if no mail server is configured or mail notifications are off; a failure to send
 * is logged, not thrown, so the change of the task stands.
 */
public class TaskNotificationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Notifies about the creation of the task. */
	public static void sendCreationNotification(Task task, IMelnevoServiceInfo serviceInfo) {
		send(task, "created by " + serviceInfo.getUser().getUsername(), "", serviceInfo);
	}

	/** Notifies about the comment added to the task. */
	public static void sendCommentNotification(Task task, String commentContent, IMelnevoServiceInfo serviceInfo) {
		send(task, "commented on by " + serviceInfo.getUser().getUsername(), commentContent, serviceInfo);
	}

	private static void send(Task task, String event, String text, IMelnevoServiceInfo serviceInfo) {
		GlobalStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		try {
			SmtpServerOptions mailOptions = MailUtils.getMailOptions(globalStorageSystem);
			if (mailOptions == null || StringUtils.isEmpty(mailOptions.host)) {
				return;
			}
			MailNotificationOption notificationOption = MailUtils
					.getNotificationOption(IndexUtils.openServerOptionIndex(globalStorageSystem));
			if (!notificationOption.isMailsActivated) {
				return;
			}
			List<String> recipients = getRecipients(task, serviceInfo.getUser().getUsername(),
					UserAliasLookup.createInstance(globalStorageSystem));
			if (recipients.isEmpty()) {
				return;
			}
			String subject = "Task #" + task.getId() + " " + event + ": " + task.getSubject();
			String body = "<b>" + escape(subject) + "</b><br/>Project: " + escape(serviceInfo.getPrimaryPublicId().toString());
			if (!StringUtils.isEmpty(text)) {
				body += "<br/><br/>" + escape(text).replace("\n", "<br/>");
			}
			new MailUtils(mailOptions).sendHtmlMail(recipients, subject, body, globalStorageSystem);
		} catch (StorageException | MailUtils.MailException e) {
			LOGGER.error("Could not send notification for task " + task.getId() + ": " + e.getMessage(), e);
		}
	}

	/** Returns the e-mail addresses of the author and assignee, leaving out the acting user. */
	private static List<String> getRecipients(Task task, String actingUser, UserAliasLookup userAliasLookup) {
		List<String> recipients = new ArrayList<>();
		for (String alias : new String[] { task.getAuthor(), task.getAssignee() }) {
			User user = userAliasLookup.resolveUserAndSanitize(alias);
			if (user == null || user.getUsername().equals(actingUser)
					|| StringUtils.isEmpty(user.getEmailAddress()) || recipients.contains(user.getEmailAddress())) {
				continue;
			}
			recipients.add(user.getEmailAddress());
		}
		return recipients;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
