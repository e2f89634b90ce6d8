package org.solmerio.engine.index.shared;

import java.util.regex.Pattern;

/** Helpers for the names of Git refs. */
public class GitRefUtils {

	/**
	 * Branch names made up for commits that are on no named branch: a full or abbreviated
	 * (at least 7 digits) commit hash, or a detached head.
	 */
	private static final Pattern ANONYMOUS_BRANCH_PATTERN = Pattern.compile("[0-9a-f]{7,40}|HEAD|\\(detached.*\\)");

	/** Returns whether the branch name does not name a branch but a commit (e.g. a detached head). */
	public static boolean isAnonymousBranchName(String branchName) {
		return branchName != null && ANONYMOUS_BRANCH_PATTERN.matcher(branchName).matches();
	}
}
