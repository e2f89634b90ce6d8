package com.melnevo.index.merge_request;

import java.io.Serializable;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A merge request as last seen on the platform hosting it. */
public class MergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The identifier (repository and number). */
	@JsonProperty("identifier")
	private final MergeRequestIdentifier identifier;

	/** The title. */
	@JsonProperty("title")
	private final String title;

	/** The branch to be merged. */
	@JsonProperty("sourceBranch")
	private final String sourceBranch;

	/** The branch merged into. */
	@JsonProperty("targetBranch")
	private final String targetBranch;

	/** The state on the platform. */
	@JsonProperty("status")
	public final EMergeRequestStatus status;

	/** Constructor. */
	@JsonCreator
	public MergeRequest(@JsonProperty("identifier") MergeRequestIdentifier identifier, @JsonProperty("title") String title,
			@JsonProperty("sourceBranch") String sourceBranch, @JsonProperty("targetBranch") String targetBranch,
			@JsonProperty("status") EMergeRequestStatus status) {
		this.identifier = identifier;
		this.title = title;
		this.sourceBranch = sourceBranch;
		this.targetBranch = targetBranch;
		this.status = status;
	}

	/** @see #identifier */
	public MergeRequestIdentifier getIdentifier() {
		return identifier;
	}

	/** Returns the number of the merge request in its repository. */
	public long getId() {
		return identifier.id;
	}

	/** @see #title */
	public String getTitle() {
		return title;
	}

	/** @see #sourceBranch */
	public String getSourceBranch() {
		return sourceBranch;
	}

	/** @see #targetBranch */
	public String getTargetBranch() {
		return targetBranch;
	}
}
