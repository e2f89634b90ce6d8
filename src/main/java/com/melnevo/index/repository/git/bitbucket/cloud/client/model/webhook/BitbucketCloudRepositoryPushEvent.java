package com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The <code>repo:push</code> event of the Bitbucket Cloud app's web hook. */
public class BitbucketCloudRepositoryPushEvent {

	/** The event data. */
	@JsonProperty("data")
	private BitbucketCloudRepositoryPushEventPayload payload;

	/** @see #payload */
	public BitbucketCloudRepositoryPushEventPayload getPayload() {
		return payload;
	}

	/** The data of a push event. */
	public static class BitbucketCloudRepositoryPushEventPayload {

		/** The repository pushed to. */
		@JsonProperty("repository")
		private BitbucketCloudRepository repository;

		/** @see #repository */
		public BitbucketCloudRepository getRepository() {
			return repository;
		}
	}
}
