package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The answer to a pre-commit request or poll: the token to poll with while the analysis runs, the
 * errors that occurred, and the findings once the analysis is done.
 */
@ExportToTypeScript
public class PreCommit3Result {

	/** The token to poll the result with, null once the result is final. */
	@JsonProperty("token")
	private final String token;

	/** Errors, null if none. */
	@JsonProperty("errorDetails")
	private final String errorDetails;

	/** The findings of the pre-commit, null while the analysis runs. */
	@JsonProperty("findings")
	private final List<TrackedFinding> findings;

	/** Constructor. */
	@JsonCreator
	public PreCommit3Result(@JsonProperty("token") String token, @JsonProperty("errorDetails") String errorDetails,
			@JsonProperty("findings") List<TrackedFinding> findings) {
		this.token = token;
		this.errorDetails = errorDetails;
		this.findings = findings;
	}

	/** @see #token */
	public String getToken() {
		return token;
	}

	/** @see #errorDetails */
	public String getErrorDetails() {
		return errorDetails;
	}

	/** @see #findings */
	public List<TrackedFinding> getFindings() {
		return findings;
	}
}
