package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The short status of an external upload commit: its latest step, error state and message. */
@ExportToTypeScript
public class ExternalAnalysisShortStatusInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether any processing step failed. */
	@JsonProperty("hasErrors")
	private final boolean hasErrors;

	/** The upload message. */
	@JsonProperty("message")
	private final String message;

	/** The status of the latest step. */
	@JsonProperty("status")
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the commit stems from an upload. */
	@JsonProperty("upload")
	private final boolean upload;

	/** Time of the upload. */
	@JsonProperty("uploadTimestamp")
	private final long uploadTimestamp;

	/** Constructor. */
	public ExternalAnalysisShortStatusInfo(boolean hasErrors, String message, EExternalAnalysisProcessingStatus status,
			boolean upload, long uploadTimestamp) {
		this.hasErrors = hasErrors;
		this.message = message;
		this.status = status;
		this.upload = upload;
		this.uploadTimestamp = uploadTimestamp;
	}

	/** @see #hasErrors */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #status */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** @see #upload */
	public boolean isUpload() {
		return upload;
	}

	/** @see #uploadTimestamp */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}
}
