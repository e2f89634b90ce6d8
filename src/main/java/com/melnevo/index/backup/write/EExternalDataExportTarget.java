package com.melnevo.index.backup.write;

/** The kind of external upload data an {@link ExternalUploadExportOption} applies to. */
public enum EExternalDataExportTarget {

	/** All external uploads. */
	ALL,

	/** Uploaded test coverage. */
	TEST_COVERAGE,

	/** Uploaded findings. */
	FINDINGS,

	/** Uploaded metrics. */
	METRICS
}
