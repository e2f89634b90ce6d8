package com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A <code>pullrequest:*</code> event of the Bitbucket Cloud app's web hook. */
public class BitbucketCloudPullRequestEvent {

	/** The event data. */
	@JsonProperty("data")
	private BitbucketCloudPullRequestEventPayload payload;

	/** @see #payload */
	public BitbucketCloudPullRequestEventPayload getPayload() {
		return payload;
	}

	/** The data of a pull request event. */
	public static class BitbucketCloudPullRequestEventPayload {

		/** The pull request. */
		@JsonProperty("pullrequest")
		private PullRequest pullRequest;

		/** The repository of the pull request. */
		@JsonProperty("repository")
		private BitbucketCloudRepository repository;

		/** @see #pullRequest */
		public PullRequest getPullRequest() {
			return pullRequest;
		}

		/** @see #repository */
		public BitbucketCloudRepository getRepository() {
			return repository;
		}
	}

	/** A pull request. */
	public static class PullRequest {

		/** The number of the pull request in its repository. */
		@JsonProperty("id")
		private long id;

		/** The title. */
		@JsonProperty("title")
		private String title;

		/** @see #id */
		public long getId() {
			return id;
		}

		/** @see #title */
		public String getTitle() {
			return title;
		}
	}
}
