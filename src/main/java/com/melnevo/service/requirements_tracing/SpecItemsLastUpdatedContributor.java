package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.service.issues.IssueIndexBaseLastUpdatedContributor;

/**
 * Contributes the last updated date of the spec item index.
 */
public class SpecItemsLastUpdatedContributor extends IssueIndexBaseLastUpdatedContributor<SpecItemIndex> {

	/**
	 * Binds the base contributor to SpecItemIndex, so the reported date is that index's last
	 * update.
	 */
	public SpecItemsLastUpdatedContributor() {
		super(SpecItemIndex.class);
	}

}
