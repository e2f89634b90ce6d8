package com.melnevo.index.repository.git.scm_manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import okhttp3.OkHttpClient;

/**
 * Updates a merge request (pull request) of a repository hosted on SCM-Manager, scheduled by the web hook of SCM-Manager.
 * The pull request is read as JSON from the platform's REST API.
 */
public abstract class ScmManagerMergeRequestUpdateTrigger extends MergeRequestUpdateTriggerBase<JsonNode, OkHttpClient> {
	// the platform's client is left to the connector
}
