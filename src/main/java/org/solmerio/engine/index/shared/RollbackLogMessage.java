/*
 * Carries a log message together with a rollback UUID as a Log4j message, so the rollback id
 * travels with the log event.
 */
package org.solmerio.engine.index.shared;

import java.util.UUID;

import org.apache.logging.log4j.message.Message;

/**
 * A log message that is associated with a rollback.
 */
public class RollbackLogMessage implements Message {

	private static final long serialVersionUID = 1L;

	private final UUID rollbackId;
	
	private final String message;

	public RollbackLogMessage(String message, UUID rollbackId) {
		this.message = message;
		this.rollbackId = rollbackId;
	}

	public String getMessage() {
		return message;
	}

	public UUID getRollbackId() {
		return rollbackId;
	}
	
	@Override
	public String getFormattedMessage() {
		return message;
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public String[] getParameters() {
		// Returns the message and the id as text, so rollbackId must be non-null by the time
		// parameters are requested, even though the constructor accepts null.
		return new String[] { message, rollbackId.toString() };
	}

	@Override
	public Throwable getThrowable() {
		return null;
	}

}
