package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * History entry for a repository log file. Corresponds to a {@link RepositoryLogFileEntry}.
 */
@IndexValueClass
public class RepositoryLogFileHistoryEntry extends ElementHistoryEntry {

	/** Class version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the field annotation and the creator parameter so the serialized and deserialized
	 * names cannot drift apart.
	 */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Uniform path of log file */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Creates element history entry from an old entry and a commit entry. */
	public RepositoryLogFileHistoryEntry(String uniformPath, ElementHistoryEntry elementHistory) {
		// Takes the change type, origin and commit from the existing history entry and attaches
		// this file's path.
		super(elementHistory);
		this.uniformPath = uniformPath;
	}

	/** Constructor, also used for JSON deserialization. */
	@JsonCreator
	public RepositoryLogFileHistoryEntry(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
	                                     @JsonProperty("changeType") EElementHistoryChangeType changeType,
										 @JsonProperty("originPath") String originPath,
	                                     @JsonProperty("originCommit") CommitDescriptor originCommit,
										 @JsonProperty("commit") CommitDescriptor commit) {
		super(changeType, originPath, originCommit, commit);
		this.uniformPath = uniformPath;
	}

	/** Getter for the uniform path of the referenced log entry. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getTimestamp() + " " + uniformPath + " " + getChangeType();
	}

	/**
	 * Equality is the base equality plus an equal path.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		RepositoryLogFileHistoryEntry that = (RepositoryLogFileHistoryEntry) o;
		return Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public int hashCode() {
		// Combines the base hash with the path, matching the fields compared in equals.
		return Objects.hash(super.hashCode(), uniformPath);
	}
}
