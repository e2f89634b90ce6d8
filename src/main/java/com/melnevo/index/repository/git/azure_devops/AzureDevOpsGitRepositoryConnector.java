/*
 * Binds the generic Git repository connector to Azure DevOps: its only member is a constructor
 * that accepts just the Azure DevOps descriptor, so the clone path and API settings come from that
 * descriptor.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** Connector to a Git repository hosted on Azure DevOps, read through its clone URL. */
public class AzureDevOpsGitRepositoryConnector extends GitRepositoryConnector {

	/** Constructor from the connector's descriptor. */
	public AzureDevOpsGitRepositoryConnector(AzureDevOpsGitRepositoryConnectorDescriptor descriptor, GitRepositoryInfoIndex gitInfoIndex,
			ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex,
			PostponedRollbackIndex postponedRollbackIndex, IBranchingLayer branchPointerLayer) {
		// The class keeps no state of its own; every argument goes to the superclass unchanged and
		// in the order it declares.
		super(descriptor, gitInfoIndex, serverOptionIndex, accessTokenIndex, postponedRollbackIndex, branchPointerLayer);
	}
}
