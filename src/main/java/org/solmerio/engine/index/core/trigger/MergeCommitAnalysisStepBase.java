package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * This class serves as base class for analysis steps that should only run on
 * merge commits.
 */
public abstract class MergeCommitAnalysisStepBase extends AnalysisStepBase {

	/** Access to the repository log delta. */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta repositoryLogDelta;

	/** @see AnalysisStepBase#execute() */
	@Override
	public final void execute() throws Exception {
		// On non-merge commits the step does nothing. Because execute is final, subclasses cannot
		// skip this check.
		if (isMergeCommit()) {
			processMergeCommit();
		}
	}

	/**
	 * May only be invoked if this analysis step is executed on a merge commit.
	 */
	protected abstract void processMergeCommit() throws Exception;

	/**
	 * Returns <code>true</code> iff the commit scheduled on is a merge commit.
	 */
	private boolean isMergeCommit() {
		// Commits without parent information are treated as non-merge commits, so
		// processMergeCommit is not called for them.
		if (getSchedulingCommit() instanceof ParentedCommitDescriptor) {
			return ((ParentedCommitDescriptor) getSchedulingCommit()).isMergeCommit();
		}
		return false;
	}

}
