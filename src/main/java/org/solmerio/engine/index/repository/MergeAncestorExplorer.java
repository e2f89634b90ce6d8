package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Decides, while the ancestors of the two sides of a merge are explored (see {@link MergeBaseResolver}), which
 * ancestor commits belong to each side. Each side has its own {@link MergedRevisionsFilter}, as the filters keep
 * state over the sequence of commits they see.
 */
public class MergeAncestorExplorer {

	/** The filter for the ancestors of the source commit. */
	private final MergedRevisionsFilter sourceFilter;

	/** The filter for the ancestors of the target commit. */
	private final MergedRevisionsFilter targetFilter;

	/** Constructor. */
	public MergeAncestorExplorer(MergedRevisionsFilter sourceFilter, MergedRevisionsFilter targetFilter) {
		this.sourceFilter = sourceFilter;
		this.targetFilter = targetFilter;
	}

	/** Returns an explorer that follows all ancestors on both sides. */
	public static MergeAncestorExplorer getMergeAncestorExplorerWithAcceptAllFilters() {
		return new MergeAncestorExplorer(new AcceptAllMergedRevisionsFilter(null),
				new AcceptAllMergedRevisionsFilter(null));
	}

	/** Returns whether the given ancestor of the source commit is followed. */
	public boolean isSourceAncestorIncluded(ParentedCommitDescriptor commit) throws RepositoryException {
		return sourceFilter.isContainedInMergeOrOnInitialBranch(commit);
	}

	/** Returns whether the given ancestor of the target commit is followed. */
	public boolean isTargetAncestorIncluded(ParentedCommitDescriptor commit) throws RepositoryException {
		return targetFilter.isContainedInMergeOrOnInitialBranch(commit);
	}
}
