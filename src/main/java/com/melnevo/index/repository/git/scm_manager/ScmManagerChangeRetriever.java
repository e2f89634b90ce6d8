package com.melnevo.index.repository.git.scm_manager;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/**
 * Change retriever of the projects whose repository is hosted on SCM-Manager. The web hook of SCM-Manager schedules the triggers
 * of the projects using this retriever. The connection to the repository is left to the connector.
 */
public abstract class ScmManagerChangeRetriever extends RepositoryChangeRetrieverBase {
	// the class identifies the projects of the platform
}
