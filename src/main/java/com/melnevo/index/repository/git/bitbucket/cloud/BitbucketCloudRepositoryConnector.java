/*
 * Binds the generic Git repository connector to Bitbucket Cloud: the single constructor narrows
 * the descriptor to the Bitbucket Cloud one, whose API URL and repository mapping then drive the
 * shared Git behaviour.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** Connector to a Git repository hosted on Bitbucket Cloud, read through its clone URL. */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	/** Constructor from the connector's descriptor. */
	public BitbucketCloudRepositoryConnector(BitbucketCloudRepositoryConnectorDescriptor descriptor, GitRepositoryInfoIndex gitInfoIndex,
			ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex,
			PostponedRollbackIndex postponedRollbackIndex, IBranchingLayer branchPointerLayer) {
		// Nothing is stored or adjusted here; all arguments are handed to the superclass as
		// received, in its declared order.
		super(descriptor, gitInfoIndex, serverOptionIndex, accessTokenIndex, postponedRollbackIndex, branchPointerLayer);
	}
}
