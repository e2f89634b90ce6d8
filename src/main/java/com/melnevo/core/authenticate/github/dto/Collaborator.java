package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A collaborator of a GitHub repository, as returned by the GitHub REST API. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Collaborator {

	/** The login of the user. */
	@JsonProperty("login")
	private String login;

	/** The permissions of the user on the repository. */
	@JsonProperty("permissions")
	private Permissions permissions = new Permissions();

	/** Returns the login. */
	public String getLogin() {
		return login;
	}

	/** Returns the permissions on the repository. */
	public Permissions getPermissions() {
		return permissions;
	}

	/** The permissions of a collaborator on a repository. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Permissions {

		@JsonProperty("admin")
		private boolean admin;

		@JsonProperty("maintain")
		private boolean maintain;

		@JsonProperty("push")
		private boolean push;

		@JsonProperty("pull")
		private boolean pull;

		/** Returns whether the collaborator administers the repository. */
		public boolean isAdmin() {
			return admin;
		}

		/** Returns whether the collaborator maintains the repository. */
		public boolean isMaintain() {
			return maintain;
		}

		/** Returns whether the collaborator may push to the repository. */
		public boolean isPush() {
			return push;
		}

		/** Returns whether the collaborator may pull from the repository. */
		public boolean isPull() {
			return pull;
		}
	}
}
