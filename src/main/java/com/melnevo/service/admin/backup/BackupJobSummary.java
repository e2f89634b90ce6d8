package com.melnevo.service.admin.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Sub-set of properties of a {@link BackupStatusBase}, which gets returned by the
 * {@link BackupSummaryServiceBase}.
 */
@ExportToTypeScript
public class BackupJobSummary {

	/**
	 * The ID of the backup.
	 */
	@JsonProperty("key")
	private final String key;

	/** The point in time when the job has been started (milliseconds since epoch). */
	@JsonProperty("startTimestamp")
	private final long startTimestamp;

	/** The current status of the job. */
	@JsonProperty("status")
	private final EBackupStatus status;

	/**
	 * The start date must be non-null, or getTime throws a NullPointerException here.
	 */
	BackupJobSummary(String key, BackupStatusBase status) {
		this.key = key;
		this.startTimestamp = status.getStartDate().getTime();
		this.status = status.getStatus();
	}

	/**
	 * Serves as the sort key for the newest-first ordering of summaries.
	 */
	public long getStartTimestamp() {
		return startTimestamp;
	}

}
