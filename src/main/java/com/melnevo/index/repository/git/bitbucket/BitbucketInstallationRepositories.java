package com.melnevo.index.repository.git.bitbucket;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The repositories of a Bitbucket (Server) installation, as Bitbucket describes them in its JSON. */
public class BitbucketInstallationRepositories {

	/** A repository: its slug within a project. */
	public static class InstallationRepository {

		/** The slug (URL name) of the repository. */
		@JsonProperty("slug")
		private String slug;

		/** The name of the repository. */
		@JsonProperty("name")
		private String name;

		/** The project the repository belongs to. */
		@JsonProperty("project")
		private Project project;

		/** @see #slug */
		public String getSlug() {
			return slug;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** Returns the key of the repository's project. */
		public String getProjectKey() {
			return project.key;
		}
	}

	/** A Bitbucket project. */
	public static class Project {

		/** The key of the project. */
		@JsonProperty("key")
		private String key;
	}
}
