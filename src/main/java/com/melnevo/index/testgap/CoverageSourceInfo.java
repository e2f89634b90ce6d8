package com.melnevo.index.testgap;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A source of coverage for a test gap analysis (a partition or a cross-annotation project) with its uploads. */
@ExportToTypeScript
public class CoverageSourceInfo {

	/** The partition, or the ID of the cross-annotation project. */
	@JsonProperty("partition")
	private final String partition;

	/** The timestamp of the oldest upload in the interval. */
	@JsonProperty("firstUploadTimestamp")
	private final long firstUploadTimestamp;

	/** The timestamp of the newest upload in the interval. */
	@JsonProperty("lastUploadTimestamp")
	private final long lastUploadTimestamp;

	/** Whether the source is another project. */
	@JsonProperty("isCrossAnnotationProject")
	private final boolean isCrossAnnotationProject;

	/** The message of the commit of the oldest upload. */
	@JsonProperty("firstUploadMessage")
	private final String firstUploadMessage;

	/** The message of the commit of the newest upload. */
	@JsonProperty("lastUploadMessage")
	private final String lastUploadMessage;

	/** Constructor. */
	public CoverageSourceInfo(String partition, long firstUploadTimestamp, long lastUploadTimestamp,
			boolean isCrossAnnotationProject, String firstUploadMessage, String lastUploadMessage) {
		this.partition = partition;
		this.firstUploadTimestamp = firstUploadTimestamp;
		this.lastUploadTimestamp = lastUploadTimestamp;
		this.isCrossAnnotationProject = isCrossAnnotationProject;
		this.firstUploadMessage = firstUploadMessage;
		this.lastUploadMessage = lastUploadMessage;
	}
}
