package com.melnevo.index.merge_request;

/** The state of a merge request on the platform hosting it. */
public enum EMergeRequestStatus {

	/** The merge request is open. */
	OPEN,

	/** The merge request is merged, declined or closed. */
	OTHER
}
