/*
 * Connects the generic Git connector to repositories on GitLab: the single constructor takes the
 * GitLab descriptor and passes it, with the indexes and branching layer, unchanged to
 * GitRepositoryConnector, and nothing is overridden.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** Connector to a Git repository hosted on GitLab, read through its clone URL. */
public class GitLabRepositoryConnector extends GitRepositoryConnector {

	/** Constructor from the connector's descriptor. */
	public GitLabRepositoryConnector(GitLabRepositoryConnectorDescriptor descriptor, GitRepositoryInfoIndex gitInfoIndex,
			ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex,
			PostponedRollbackIndex postponedRollbackIndex, IBranchingLayer branchPointerLayer) {
		// Unlike the GitHub connector, no installation index is taken, so credentials always come
		// from the inherited account-based lookup.
		super(descriptor, gitInfoIndex, serverOptionIndex, accessTokenIndex, postponedRollbackIndex, branchPointerLayer);
	}
}
