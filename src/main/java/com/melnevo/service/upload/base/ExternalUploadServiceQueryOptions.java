/*
 * Holds the three query parameters that pick the commit of an upload: JAX-RS fills the private
 * fields from the "t", "revision" and "repository" query parameters.
 * ExternalUploadServiceBase.getUploadCommit reads them. A non-null revision is resolved first and
 * repository narrows it, while commit only applies when no revision is given.
 */
package com.melnevo.service.upload.base;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Contains the default set of query parameters shared by multiple external upload services.
 */
public class ExternalUploadServiceQueryOptions {

	/** Name of revision parameter. */
	public static final String REVISION_PARAMETER_NAME = "revision";
	/**
	 * Read only on the revision path; when it is null or empty, resolution may search every
	 * connector of the project.
	 */
	public static final String REPOSITORY_PARAMETER_NAME = "repository";

	private static final String REVISION_PARAMETER_DESCRIPTION =
			"This parameter allows to pass a revision instead of a timestamp.";
	private static final String REPOSITORY_PARAMETER_DESCRIPTION =
			"When using the revision parameter, this parameter allows to pass a repository name "
					+ "which is used to identify the correct commit in situations where the same revision "
					+ "exists in multiple repositories.";

	/** Commit descriptor. */
	@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
			+ "since 1970) for which the data should be provided. This can optionally be prefixed by "
			+ "the name of the branch, followed by a colon.")
	@QueryParam("t")
	private UnresolvedCommitDescriptor commit;

	/** Revision. */
	@Parameter(description = REVISION_PARAMETER_DESCRIPTION)
	@QueryParam(REVISION_PARAMETER_NAME)
	private String revision;

	@Parameter(description = REPOSITORY_PARAMETER_DESCRIPTION)
	@QueryParam(REPOSITORY_PARAMETER_NAME)
	private String repository;

	/**
	 * Takes the other instance's values by reference, so both objects share the same
	 * UnresolvedCommitDescriptor.
	 */
	public ExternalUploadServiceQueryOptions(ExternalUploadServiceQueryOptions other) {
		this.commit = other.getCommit();
		this.revision = other.getRevision();
		this.repository = other.getRepository();
	}

	/**
	 * Leaves all fields null; toExternalUploadServiceQueryOptions uses it and then fills the
	 * fields through the setters.
	 */
	public ExternalUploadServiceQueryOptions() {
	}

	public UnresolvedCommitDescriptor getCommit() {
		return commit;
	}

	public String getRevision() {
		return revision;
	}

	public String getRepository() {
		return repository;
	}

	public void setCommit(UnresolvedCommitDescriptor commit) {
		this.commit = commit;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}
}
