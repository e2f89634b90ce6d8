/*
 * Classifies every commit as lying in a merge or on the initial branch, so no commit is ever
 * filtered out by this filter; only the containment check carries behaviour, and the two revision
 * hooks of the base class throw when called.
 */
package org.solmerio.engine.index.repository;

import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * This implementation for a {@link MergedRevisionsFilter} treats all commits
 * as contained in a merge or on the initial branch.
 */
public class AcceptAllMergedRevisionsFilter extends MergedRevisionsFilter {

	/**
	 * The facade is passed to the base class unchanged; nothing in this class reads it.
	 */
	public AcceptAllMergedRevisionsFilter(BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
		super(branchRenamingCommitTreeFacade);
	}

	@Override
	public boolean isContainedInMergeOrOnInitialBranch(ParentedCommitDescriptor commit) {
		// True regardless of the commit's branch, parents or timestamp.
		return true;
	}

	@Override
	protected Set<String> getMergedRevisionsForMergeCommit(ICommitTreeNode commitTreeNode) {
		throw new NotImplementedException();
	}

	@Override
	protected String getRevisionFromCommitTreeRevision(CommitTreeRevision commitTreeRevision) {
		throw new NotImplementedException();
	}

}
