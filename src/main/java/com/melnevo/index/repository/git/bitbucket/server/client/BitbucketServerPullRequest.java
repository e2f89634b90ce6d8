package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories.InstallationRepository;

/** A pull request of a Bitbucket Server, as Bitbucket describes it in its JSON. */
public class BitbucketServerPullRequest {

	/** The pull request. */
	public static class PullRequest {

		/** The number of the pull request in its target repository. */
		@JsonProperty("id")
		private long id;

		/** The title. */
		@JsonProperty("title")
		private String title;

		/** The branch to be merged. */
		@JsonProperty("fromRef")
		private Ref fromRef;

		/** The branch merged into. */
		@JsonProperty("toRef")
		private Ref toRef;

		/** @see #id */
		public long getId() {
			return id;
		}

		/** @see #title */
		public String getTitle() {
			return title;
		}

		/** Returns the key of the project of the target repository. */
		public String getTargetProjectKey() {
			return toRef.repository.getProjectKey();
		}

		/** Returns the slug of the target repository. */
		public String getTargetRepoSlug() {
			return toRef.repository.getSlug();
		}
	}

	/** A branch in a repository. */
	public static class Ref {

		/** The full name of the branch (e.g. refs/heads/main). */
		@JsonProperty("id")
		private String id;

		/** The repository of the branch. */
		@JsonProperty("repository")
		private InstallationRepository repository;
	}
}
