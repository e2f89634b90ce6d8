package com.melnevo.index.utils;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;

/** Utilities for external uploads. */
public class ExternalUploadUtils {

	/**
	 * Returns the commit an external upload proposed for the given commit is stored at. With the code commit offset,
	 * the upload is placed one millisecond after the proposed commit, so it is integrated after a code commit at the
	 * same time. The commit then moves on by milliseconds while the external results already hold a commit at it, so
	 * no earlier upload is overwritten.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor proposedCommit,
			BranchCommitInfoBasedBranchingLayerBase externalResultBranchingLayer, boolean useCodeCommitOffset)
			throws StorageException {
		CommitDescriptor commit = proposedCommit;
		if (useCodeCommitOffset) {
			commit = commit.cloneWithIncrementedTimestamp();
		}
		while (externalResultBranchingLayer.readCommit(BranchCommitInfoBasedBranchingLayerBase
				.createCommitName(commit.getBranchName(), commit.getTimestamp())) != null) {
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return commit;
	}
}
