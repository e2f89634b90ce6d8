package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;

/** Configures a connection to the archives in a folder of an Artifactory repository. */
public class ArtifactoryRepositoryConnector extends RepositoryConnectorBase {

	/** {@value #SERVER_URL_PARAMETER} */
	public static final String SERVER_URL_PARAMETER = "server-url";

	/** {@value #REPOSITORY_PARAMETER} */
	public static final String REPOSITORY_PARAMETER = "repository";

	/** The name of the {@link ArtifactoryArchiveIndex} in the steps, renamed per repository. */
	public static final String ARCHIVE_INDEX_NAME = "artifactory-archives";

	/** The URL of the Artifactory server. */
	@StepParameter(SERVER_URL_PARAMETER)
	private String serverUrl;

	/** The repository and the folder in it that holds the archives. */
	@StepParameter(REPOSITORY_PARAMETER)
	private String repository;

	/** The archives read. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = ARCHIVE_INDEX_NAME)
	private ArtifactoryArchiveIndex archiveIndex;

	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable) {
		return new ArtifactoryRepositoryConnection(getBaseParameters(), serverUrl, repository, archiveIndex);
	}
}
