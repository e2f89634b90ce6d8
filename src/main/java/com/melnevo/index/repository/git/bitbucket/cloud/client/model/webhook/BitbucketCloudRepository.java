package com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A repository in a Bitbucket Cloud web hook event. */
public class BitbucketCloudRepository {

	/** The UUID of the repository. */
	@JsonProperty("uuid")
	private String uuid;

	/** The full name (workspace/slug). */
	@JsonProperty("full_name")
	private String fullName;

	/** The workspace the repository belongs to. */
	@JsonProperty("workspace")
	private Workspace workspace;

	/** @see #uuid */
	public String getUuid() {
		return uuid;
	}

	/** @see #fullName */
	public String getFullName() {
		return fullName;
	}

	/** @see #workspace */
	public Workspace getWorkspace() {
		return workspace;
	}

	/** A Bitbucket Cloud workspace. */
	public static class Workspace {

		/** The UUID of the workspace. */
		@JsonProperty("uuid")
		private String uuid;

		/** @see #uuid */
		public String getUuid() {
			return uuid;
		}
	}
}
