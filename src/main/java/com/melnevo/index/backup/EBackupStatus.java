package com.melnevo.index.backup;

/** The status of a backup export or import job. */
public enum EBackupStatus {

	/** The job is scheduled or running. */
	IN_PROGRESS,

	/** The job finished successfully. */
	SUCCESS,

	/** The job failed. */
	FAILURE
}
