package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A partition of external uploads with its number of upload commits and its latest upload. */
@ExportToTypeScript
public class ExternalAnalysisPartitionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name of the partition. */
	@JsonProperty("name")
	private final String name;

	/** Number of upload commits in the partition. */
	@JsonProperty("uploadCount")
	private final int uploadCount;

	/** Time of the latest upload into the partition. */
	@JsonProperty("lastUploadTimestamp")
	private final long lastUploadTimestamp;

	/** Constructor. */
	public ExternalAnalysisPartitionInfo(String name, int uploadCount, long lastUploadTimestamp) {
		this.name = name;
		this.uploadCount = uploadCount;
		this.lastUploadTimestamp = lastUploadTimestamp;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #uploadCount */
	public int getUploadCount() {
		return uploadCount;
	}

	/** @see #lastUploadTimestamp */
	public long getLastUploadTimestamp() {
		return lastUploadTimestamp;
	}
}
