package com.melnevo.index.admin.instance_comparison;

/** Status of an instance comparison snapshot or computation. */
public enum EInstanceComparisonStatus {

	/** Scheduled or running. */
	IN_PROGRESS,

	/** Finished successfully. */
	SUCCESS,

	/** Failed. */
	FAILURE
}
