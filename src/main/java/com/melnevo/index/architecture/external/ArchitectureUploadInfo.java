package com.melnevo.index.architecture.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One upload of architectures: the uploading user, the commit message, the uploaded architectures (in XML) with
 * their uniform paths and the paths of the deleted architectures.
 */
@IndexValueClass
public class ArchitectureUploadInfo implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/** The uploading user. */
	@JsonProperty("username")
	private final String username;

	/** The commit message. */
	@JsonProperty("commitMessage")
	private final String commitMessage;

	/** The uniform paths of the uploaded architectures. */
	@JsonProperty("uniformPaths")
	private final List<String> uniformPaths;

	/** The uploaded architectures, in the order of the paths. */
	@JsonProperty("architectures")
	private final List<String> architectures;

	/** The uniform paths of the deleted architectures. */
	@JsonProperty("deletedArchitectures")
	private final List<String> deletedArchitectures;

	/** Constructor. */
	@JsonCreator
	public ArchitectureUploadInfo(@JsonProperty("username") String username,
			@JsonProperty("commitMessage") String commitMessage,
			@JsonProperty("uniformPaths") List<String> uniformPaths,
			@JsonProperty("architectures") List<String> architectures,
			@JsonProperty("deletedArchitectures") List<String> deletedArchitectures) {
		this.username = username;
		this.commitMessage = commitMessage;
		this.uniformPaths = new ArrayList<>(uniformPaths);
		this.architectures = new ArrayList<>(architectures);
		this.deletedArchitectures = new ArrayList<>(deletedArchitectures);
	}

	/** Returns the uploading user. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit message. */
	public String getCommitMessage() {
		return commitMessage;
	}

	/** Returns the uniform paths of the uploaded architectures. */
	public List<String> getUniformPaths() {
		return uniformPaths;
	}

	/** Returns the uploaded architectures in XML, in the order of {@link #getUniformPaths()}. */
	public List<String> getArchitectures() {
		return architectures;
	}

	/** Returns the uniform paths of the deleted architectures. */
	public List<String> getDeletedArchitectures() {
		return deletedArchitectures;
	}
}
