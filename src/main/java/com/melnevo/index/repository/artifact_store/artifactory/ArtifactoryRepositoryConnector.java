package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Configures a connection to the archives in a folder of an Artifactory repository, on the Artifactory server that
 * the account's URI names, with the account's user and password.
 */
public class ArtifactoryRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** {@value #REPOSITORY_PARAMETER} */
	public static final String REPOSITORY_PARAMETER = "repository";

	/** The name of the {@link ArtifactoryArchiveIndex} in the steps, renamed per repository. */
	public static final String ARCHIVE_INDEX_NAME = "artifactory-archives";

	/** The repository and the folder in it that holds the archives. */
	@StepParameter(REPOSITORY_PARAMETER)
	private String repository;

	/** The archives read. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = ARCHIVE_INDEX_NAME)
	private ArtifactoryArchiveIndex archiveIndex;

	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		return new ArtifactoryRepositoryConnection(getBaseParameters(), getExternalCredentials(), repository,
				archiveIndex);
	}
}
