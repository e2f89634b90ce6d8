package com.melnevo.index.repository.git.azure_devops;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import okhttp3.OkHttpClient;

/**
 * Updates a merge request (pull request) of a repository hosted on Azure DevOps, scheduled by the web hook of Azure DevOps.
 * The pull request is read as JSON from the platform's REST API.
 */
public abstract class AzureDevOpsGitMergeRequestUpdateTrigger extends MergeRequestUpdateTriggerBase<JsonNode, OkHttpClient> {
	// the platform's client is left to the connector
}
