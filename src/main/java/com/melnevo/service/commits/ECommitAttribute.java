package com.melnevo.service.commits;

/** The attributes by which the commits of the repository log can be filtered. */
public enum ECommitAttribute {

	/** Every commit. */
	IS_ANY_COMMIT,

	/** Commits that changed findings. */
	HAS_FINDINGS_CHURN,

	/** Commits with commit alerts. */
	HAS_ALERTS
}
