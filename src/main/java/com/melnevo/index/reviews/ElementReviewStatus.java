package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The review status of an element: the status, who set it and when. */
@ExportToTypeScript
public class ElementReviewStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The status. */
	@JsonProperty("status")
	private final EReviewStatus status;

	/** The name of the user who set the status (may be null). */
	@JsonProperty("lastChangeUser")
	private final String lastChangeUser;

	/** The time the status was set (-1 if unknown). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	public ElementReviewStatus(EReviewStatus status, String lastChangeUser, long timestamp) {
		this.status = status;
		this.lastChangeUser = lastChangeUser;
		this.timestamp = timestamp;
	}

	/** @see #status */
	public EReviewStatus getStatus() {
		return status;
	}

	/** @see #lastChangeUser */
	public String getLastChangeUser() {
		return lastChangeUser;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}
}
