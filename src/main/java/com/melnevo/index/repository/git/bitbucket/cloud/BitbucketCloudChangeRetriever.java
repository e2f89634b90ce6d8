package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.repository.git.GitChangeRetriever;

/**
 * Change retriever of the projects whose repository is hosted on Bitbucket Cloud. The web hook of Bitbucket Cloud schedules the
 * triggers of the projects using this retriever.
 */
public class BitbucketCloudChangeRetriever extends GitChangeRetriever {
	// the class identifies the projects of the platform
}
