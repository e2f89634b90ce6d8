package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.repository.git.common.GitPlatformMergeRequestUpdateTrigger;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Updates a merge request (pull request) of a repository hosted on SCM-Manager, scheduled by the web hook of SCM-Manager.
 * The pull request is read as JSON from the platform's REST API.
 */
public class ScmManagerMergeRequestUpdateTrigger extends GitPlatformMergeRequestUpdateTrigger {

	/** Constructor. */
	public ScmManagerMergeRequestUpdateTrigger() {
		super(ERepositoryConnector.SCM_MANAGER);
	}
}
