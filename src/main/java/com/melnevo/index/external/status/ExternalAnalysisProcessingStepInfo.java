package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** One processing step of an external upload, with its outcome and messages. */
@ExportToTypeScript
public class ExternalAnalysisProcessingStepInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The status reached by this step. */
	@JsonProperty("status")
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the step failed. */
	@JsonProperty("hasErrors")
	private final boolean hasErrors;

	/** Time of the step. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** The messages logged during the step. */
	@JsonProperty("messages")
	private final List<String> messages = new ArrayList<>();

	/** Creates a step at the current time. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean success) {
		this(status, !success, System.currentTimeMillis());
	}

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisProcessingStepInfo(@JsonProperty("status") EExternalAnalysisProcessingStatus status,
			@JsonProperty("hasErrors") boolean hasErrors, @JsonProperty("timestamp") long timestamp) {
		this.status = status;
		this.hasErrors = hasErrors;
		this.timestamp = timestamp;
	}

	/** Adds messages to the step. */
	public void addMessages(List<String> messages) {
		this.messages.addAll(messages);
	}

	/** @see #status */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** @see #hasErrors */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #messages */
	public List<String> getMessages() {
		return messages;
	}
}
