package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

/**
 * Computes issues last updated timestamps to be associated with requests returning issues.
 */
public class IssuesLastUpdatedContributor extends IssueIndexBaseLastUpdatedContributor<IssueIndex> {

	/**
	 * Constructor
	 */
	public IssuesLastUpdatedContributor() {
		// Binds the shared contributor to IssueIndex, so cache tags follow updates of that index.
		super(IssueIndex.class);
	}
}
