package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.repository.git.GitChangeRetriever;

/**
 * Change retriever of the projects whose repository is hosted on SCM-Manager. The web hook of SCM-Manager schedules the
 * triggers of the projects using this retriever.
 */
public class ScmManagerChangeRetriever extends GitChangeRetriever {
	// the class identifies the projects of the platform
}
