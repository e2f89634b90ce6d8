package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

/**
 * A commit as given by a client before it is resolved against the project's commits: an optional
 * branch (null means the default branch), an optional timestamp (null means the latest commit, i.e.
 * HEAD) and the number of first parents to go back from there.
 */
public class UnresolvedCommitDescriptor implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The branch name or null for the default branch. */
	private final String branchName;

	/** The timestamp or null for the latest commit. */
	private final Long timestamp;

	/** Number of first parents to go back from the given commit. */
	private final int parentOffset;

	/** Constructor. */
	public UnresolvedCommitDescriptor(String branchName, Long timestamp, int parentOffset) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.parentOffset = parentOffset;
	}

	/** Constructor. */
	public UnresolvedCommitDescriptor(String branchName, Long timestamp) {
		this(branchName, timestamp, 0);
	}

	/** Returns the branch name, empty for the default branch. */
	public Optional<String> getBranchName() {
		return Optional.ofNullable(branchName);
	}

	/** Returns the timestamp, empty for the latest commit. */
	public Optional<Long> getTimestamp() {
		return Optional.ofNullable(timestamp);
	}

	/** @see #parentOffset */
	public int getParentOffset() {
		return parentOffset;
	}

	/** Returns whether this is the latest commit of the default branch. */
	public boolean isDefaultAtHead() {
		return branchName == null && timestamp == null && parentOffset == 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof UnresolvedCommitDescriptor otherCommit && parentOffset == otherCommit.parentOffset
				&& Objects.equals(branchName, otherCommit.branchName)
				&& Objects.equals(timestamp, otherCommit.timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, parentOffset);
	}

	/** Returns the service call format, e.g. <code>master:1601637680000p1</code>. */
	@Override
	@JsonValue
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (branchName != null) {
			builder.append(branchName).append(':');
		}
		builder.append(timestamp == null ? "HEAD" : timestamp.toString());
		if (parentOffset > 0) {
			builder.append('p').append(parentOffset);
		}
		return builder.toString();
	}
}
