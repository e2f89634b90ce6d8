package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/**
 * Change retriever of the projects whose repository is hosted on Bitbucket Server. The web hook of Bitbucket Server schedules the triggers
 * of the projects using this retriever. The connection to the repository is left to the connector.
 */
public abstract class BitbucketServerChangeRetriever extends RepositoryChangeRetrieverBase {
	// the class identifies the projects of the platform
}
