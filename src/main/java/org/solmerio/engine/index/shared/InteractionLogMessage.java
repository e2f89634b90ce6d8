package org.solmerio.engine.index.shared;

import org.apache.logging.log4j.message.Message;

/**
 * log4j message describing a user interaction.
 */
public class InteractionLogMessage implements Message {

	/**
	 * log4j's Message is Serializable, so this class carries a serial version.
	 */
	private static final long serialVersionUID = 1L;
	private final String message;
	private final String targetUrl;
	private final String targetId;

	/**
	 * Constructor
	 *
	 * @param message the message text
	 * @param targetUrl the target url (if provided)
	 * @param targetId the target id (if provided)
	 */
	public InteractionLogMessage(String message, String targetUrl, String targetId) {
		this.message = message;
		this.targetUrl = targetUrl;
		this.targetId = targetId;
	}

	/**
	 * Returns the message text.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns target url (if provided)
	 */
	public String getTargetUrl() {
		return targetUrl;
	}

	/**
	 * Returns target id (if provided)
	 */
	public String getTargetId() {
		return targetId;
	}

	/**
	 * Returns the formatted message, which is the message text.
	 */
	@Override
	public String getFormattedMessage() {
		return message;
	}

	/**
	 * Returns the format string (not supported)
	 */
	@Override
	public String getFormat() {
		// The text is not a pattern, so an empty format means no parameter substitution is
		// applied.
		return "";
	}

	/**
	 * Returns the parameters of this message as array
	 */
	@Override
	public String[] getParameters() {
		// The url and id may be null when they were not provided, so array entries can be null.
		return new String[] { message, targetUrl, targetId };
	}

	/**
	 * Returns any Throwable associated with the log event. This message never has one, so this
	 * method returns null.
	 */
	@Override
	public Throwable getThrowable() {
		return null;
	}
}
