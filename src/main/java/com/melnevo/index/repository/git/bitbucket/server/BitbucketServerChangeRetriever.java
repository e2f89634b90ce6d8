package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.GitChangeRetriever;

/**
 * Change retriever of the projects whose repository is hosted on Bitbucket Server. The web hook of Bitbucket Server schedules the
 * triggers of the projects using this retriever.
 */
public class BitbucketServerChangeRetriever extends GitChangeRetriever {
	// the class identifies the projects of the platform
}
