package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for commit associated objects. Uses Java Serialization of a {@link CommitDescriptor} field to persist
 * this class.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class CommitAssociatedObjectBase implements ICommitAssociatedObject, Serializable {

	/** Generated serialVersionUID */
	private static final long serialVersionUID = 1;

	/** Serialization name for {@link #commit}. */
	protected static final String COMMIT_PROPERTY = "commit";

	/** The commit this element is associated with */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/** Creates a {@link CommitAssociatedObjectBase} from commit timestamp. */
	protected CommitAssociatedObjectBase(long timestamp) {
		this(CommitDescriptor.createUnbranchedDescriptor(timestamp));
	}

	/**
	 * Creates a {@link CommitAssociatedObjectBase} from a {@link CommitDescriptor}. This is done by creating a copy of
	 * the commit descriptor.
	 */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		// Stores a new descriptor built from the branch name and timestamp instead of the caller's
		// instance; a null argument throws here.
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
	}

	@Override
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	@Override
	public CommitDescriptor getCommit() {
		return commit;
	}

	@Override
	public void setCommit(CommitDescriptor commit) {
		// Unlike the constructor, keeps the given instance as is and accepts null, after which
		// getTimestamp, compareTo and hashCode throw.
		this.commit = commit;
	}

	/** Compares two instances by their commit info. */
	@Override
	public int compareTo(ICommitAssociatedObject other) {
		return commit.compareTo(other.getCommit());
	}

	@Override
	public int hashCode() {
		return commit.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof CommitAssociatedObjectBase) {
			CommitAssociatedObjectBase other = (CommitAssociatedObjectBase) obj;
			// Only the commit is compared, so two objects of different subclasses or with
			// different own fields are equal when their commits match. A null commit on the other
			// side gives false.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}

}
