package com.melnevo.index.backup;

import java.time.format.DateTimeFormatter;

/** Information about where and under which name backups are stored. */
public class BackupLocationInfo {

	/** Formats the date and time that are part of a backup's name. */
	public static final DateTimeFormatter BACKUP_DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd_HH-mm-ss");
}
