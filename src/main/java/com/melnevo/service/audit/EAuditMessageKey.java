package com.melnevo.service.audit;

/** The keys of the texts of the audit exports, see {@link EAuditExportLanguage#getMessage(EAuditMessageKey)}. */
public enum EAuditMessageKey {

	/** Label of the application code project. */
	APPLICATION_PROJECT,

	/** Label of the test code project. */
	TEST_PROJECT,

	/** Label of the project with all code. */
	ALL_PROJECT,

	/** Header of the metric column. */
	METRIC,

	/** Number of files. */
	FILES,

	/** Lines of code. */
	LINES_OF_CODE,

	/** Number of findings. */
	FINDINGS,

	/** Number of files with findings. */
	AFFECTED_FILES,

	/** Caption of the cloning table. */
	CLONING,

	/** Number of clone classes. */
	CLONE_CLASSES,

	/** Length of the longest clone. */
	LONGEST_CLONE,

	/** Largest number of instances of a clone class. */
	MOST_CLONE_INSTANCES,

	/** Caption of the comment table. */
	COMMENT_COMPLETENESS,

	/** Number of copyright findings. */
	COPYRIGHT_FINDINGS,

	/** Median task age. */
	TASK_AGE_MEDIAN,

	/** Mean task age. */
	TASK_AGE_MEAN
}
