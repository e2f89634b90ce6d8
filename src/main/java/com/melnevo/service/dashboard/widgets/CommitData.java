package com.melnevo.service.dashboard.widgets;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The commits of the authors shown by the commit tracking widget, with the time span they cover. */
@ExportToTypeScript
public class CommitData {

	/** Timestamp of the oldest commit shown (0 if there is none). */
	@JsonProperty("minTimestamp")
	private final long minTimestamp;

	/** Timestamp of the newest commit shown (0 if there is none). */
	@JsonProperty("maxTimestamp")
	private final long maxTimestamp;

	/** The authors with their commits, in the requested order. */
	@JsonProperty("authorCommits")
	private final List<AuthorCommits> authorCommits;

	/** Constructor. */
	public CommitData(long minTimestamp, long maxTimestamp, List<AuthorCommits> authorCommits) {
		this.minTimestamp = minTimestamp;
		this.maxTimestamp = maxTimestamp;
		this.authorCommits = authorCommits;
	}
}
