package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/**
 * Change retriever of the projects whose repository is hosted on Bitbucket Cloud. The web hook of Bitbucket Cloud schedules the triggers
 * of the projects using this retriever. The connection to the repository is left to the connector.
 */
public abstract class BitbucketCloudChangeRetriever extends RepositoryChangeRetrieverBase {
	// the class identifies the projects of the platform
}
