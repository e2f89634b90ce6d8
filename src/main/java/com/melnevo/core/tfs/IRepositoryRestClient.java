package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** REST client for the Git repositories of Azure DevOps (TFS), with the data types of its answers. */
public interface IRepositoryRestClient {

	/** A Git repository as Azure DevOps describes it (e.g. in web hook payloads). */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Repository {

		/** The repository ID. */
		@JsonProperty("id")
		private String id;

		/** The repository name. */
		@JsonProperty("name")
		private String name;

		/** The Azure DevOps project holding the repository. */
		@JsonProperty("project")
		private Project project;

		/** Returns the repository name. */
		public String getName() {
			return name;
		}

		/** Returns the name of the Azure DevOps project holding the repository. */
		public String getProjectName() {
			if (project == null) {
				return null;
			}
			return project.name;
		}
	}

	/** An Azure DevOps project. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Project {

		/** The project ID. */
		@JsonProperty("id")
		private String id;

		/** The project name. */
		@JsonProperty("name")
		private String name;
	}
}
