package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.GitChangeRetriever;

/**
 * Change retriever of the projects whose repository is hosted on GitLab. The web hook of GitLab schedules the
 * triggers of the projects using this retriever.
 */
public class GitLabChangeRetriever extends GitChangeRetriever {
	// the class identifies the projects of the platform
}
