package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Like {@link AdjustAllCommits}, but adjusts all timestamps to the original
 * timestamp, practically resetting them to the real edited timestamp.
 */
public class AdjustAllCommitsToOriginalTimestamp extends AdjustAllCommits {
	
	public AdjustAllCommitsToOriginalTimestamp(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		super(timestampAdjustmentIndex);
	}
	
	@Override
	protected void performAdjustment(CommitTreeNode node) throws StorageException {
		// Node selection and order are inherited unchanged; only the index operation differs.
		timestampAdjustmentIndex.adjustTimestampToOriginal(node.getOriginalTimestamp(), node);
	}
	
}
