package org.solmerio.engine.index.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A data class describing the latest status of a {@link IProjectConnector}.
 */
@ExportToTypeScript
@IndexValueClass
public class ProjectConnectorStatus implements Serializable {

	/** {@link Serializable} */
	private static final long serialVersionUID = 1L;

	/**
	 * JSON property names are shared by the field annotations and the constructor parameters, so
	 * both sides always agree. Renaming one changes the stored and exchanged format.
	 */
	private static final String CONNECTOR_IDENTIFIER_PROPERTY = "connectorIdentifier";
	private static final String STATUS_PROPERTY = "status";
	private static final String LAST_SUCCESS_PROPERTY = "lastSuccess";
	private static final String LAST_ATTEMPT_PROPERTY = "lastAttempt";
	private static final String ERROR_MESSAGE_PROPERTY = "errorMessage";

	/**
	 * Status of a connector.
	 */
	@ExportToTypeScript
	@IndexValueClass
	public enum EConnectorStatus {
		/** Successful refresh. */
		HEALTHY,
		/** Refresh failed. Probably impacted by connection problems. */
		ERROR,
		/** Connector is working but has warnings. */
		WARNING,
		/** Connector is currently initializing. */
		INIT,
		/** Connector has not run at all. */
		UNKNOWN
	}

	/**
	 * The identifier of the connector described by this entry. For this,
	 * {@link IProjectConnector#getConnectorIdentifier()} is used.
	 */
	@JsonProperty(CONNECTOR_IDENTIFIER_PROPERTY)
	private final String connectorIdentifier;

	/** Latest status of this connector. @see EConnectorStatus */
	@JsonProperty(STATUS_PROPERTY)
	private final EConnectorStatus status;

	/**
	 * The time in milliseconds since the epoch when the connector latest
	 * succeeded processing. Can be missing if the connector never succeeded.
	 */
	@JsonProperty(LAST_SUCCESS_PROPERTY)
	private final @Nullable Long lastSuccess;

	/**
	 * The time in milliseconds since the epoch when the connector latest tried
	 * to process something. Can be missing if the connector never attempted to
	 * run.
	 */
	@JsonProperty(LAST_ATTEMPT_PROPERTY)
	private final @Nullable Long lastAttempt;

	/**
	 * The message of the latest failed connector attempt. Can be missing if the
	 * connector never failed, or successfully recovered from the error.
	 */
	@JsonProperty(ERROR_MESSAGE_PROPERTY)
	private final @Nullable String errorMessage;

	/**
	 * Jackson builds instances through this constructor because all fields are final. The same
	 * non-empty check therefore also applies to deserialized data.
	 */
	@JsonCreator
	public ProjectConnectorStatus(@JsonProperty(CONNECTOR_IDENTIFIER_PROPERTY) String connectorIdentifier,
			@JsonProperty(STATUS_PROPERTY) EConnectorStatus status,
			@JsonProperty(LAST_SUCCESS_PROPERTY) @Nullable Long lastSuccess,
			@JsonProperty(LAST_ATTEMPT_PROPERTY) @Nullable Long lastAttempt,
			@JsonProperty(ERROR_MESSAGE_PROPERTY) @Nullable String errorMessage) {

		// Only the identifier is validated. Status, timestamps and message are stored as given and
		// may be null.
		CCSMAssert.isNotEmpty(connectorIdentifier, "Connector identifier must not be empty");
		this.connectorIdentifier = connectorIdentifier;
		this.status = status;
		this.lastSuccess = lastSuccess;
		this.lastAttempt = lastAttempt;
		this.errorMessage = errorMessage;
	}

	/** Getter for @see EConnectorStatus */
	public EConnectorStatus getStatus() {
		return status;
	}

	/** Getter for @see #lastSuccess */
	public @Nullable Long getLastSuccess() {
		return lastSuccess;
	}

	/** Getter for @see #lastAttempt */
	public @Nullable Long getLastAttempt() {
		return lastAttempt;
	}

	/** Getter for @see #errorMessage */
	public @Nullable String getErrorMessage() {
		return errorMessage;
	}

	/** Getter for @see #connectorIdentifier */
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	@Override
	public String toString() {
		// The identifier and message are quoted; a null message prints as 'null'.
		return "connector='" + connectorIdentifier + "', status=" + status + ", lastSuccess=" + lastSuccess
				+ ", lastAttempt=" + lastAttempt + ", errorMessage='" + errorMessage + "'";
	}
}
