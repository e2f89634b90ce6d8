package com.melnevo.index.external.status;

/** The processing steps an external upload goes through. */
public enum EExternalAnalysisProcessingStatus {

	/** The data was uploaded into a session. */
	UPLOADED,

	/** The uploaded data is integrated into the analysis results. */
	PROCESSING,

	/** The uploaded data was integrated into the analysis results. */
	PROCESSED,

	/** The uploaded data is being deleted. */
	DELETING,

	/** The uploaded data was deleted. */
	DELETED
}
