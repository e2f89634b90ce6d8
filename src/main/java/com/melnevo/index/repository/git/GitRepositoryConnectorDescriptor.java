package com.melnevo.index.repository.git;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;

/**
 * Base of the descriptors of connectors to Git repositories. A descriptor of a hosting platform knows how the
 * platform links to a commit, alone and within a merge request; those templates hold the placeholders the UI fills.
 * The connection to the repository is left to the concrete connector.
 */
public abstract class GitRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** The template of links to a commit on the platform (null if the platform is unknown). */
	protected @Nullable String commitLinkTemplate;

	/** The template of links to a commit within a merge request on the platform (null if unknown). */
	protected @Nullable String commitInMergeRequestLinkTemplate;

	/** Constructor. */
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector connectorType, String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/** @see #commitLinkTemplate */
	public @Nullable String getCommitLinkTemplate() {
		return commitLinkTemplate;
	}

	/** @see #commitInMergeRequestLinkTemplate */
	public @Nullable String getCommitInMergeRequestLinkTemplate() {
		return commitInMergeRequestLinkTemplate;
	}
}
