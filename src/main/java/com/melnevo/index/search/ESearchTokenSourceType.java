package com.melnevo.index.search;

/** The kind of source a search token was taken from. */
public enum ESearchTokenSourceType {

	/** The content of a code file. */
	CODE,

	/** The uniform path of a file. */
	PATH,

	/** The id, subject or description of an issue. */
	ISSUE,

	/** The message of a commit. */
	COMMIT
}
