package com.melnevo.service.audit;

/** The tables of the LaTeX audit export. */
public enum EAuditExportTable {

	/** Assessment of file sizes. */
	FILE_SIZE,

	/** Assessment of method lengths. */
	METHOD_LENGTH,

	/** Assessment of nesting depths. */
	NESTING_DEPTH,

	/** Code clones. */
	CLONING,

	/** Comment completeness. */
	COMMENT_COMPLETENESS
}
