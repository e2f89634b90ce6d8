package com.melnevo.index.notifications;

/** Signals that a notification rule is incomplete or inconsistent. */
public class InvalidNotificationRuleException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidNotificationRuleException(String message) {
		super(message);
	}
}
