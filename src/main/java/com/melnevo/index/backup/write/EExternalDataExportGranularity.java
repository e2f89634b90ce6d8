package com.melnevo.index.backup.write;

/** How external upload data older than a rule's date is exported into a backup. */
public enum EExternalDataExportGranularity {

	/** The data is left out. */
	DISCARD,

	/** Only the last upload of each day is kept. */
	DAILY,

	/** Only the last upload of each week is kept. */
	WEEKLY,

	/** All uploads are kept. */
	PRESERVE
}
