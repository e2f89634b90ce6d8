package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a commit of a repository: the repository-specific revision and the branch it was
 * seen on. Immutable.
 */
public class CommitTreeRevision implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The revision in the format of the repository system. */
	private final String revision;

	/** The name of the branch. */
	private final String branchName;

	/** Constructor. */
	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	/** Returns the revision in the format of the repository system. */
	public String getRevision() {
		return revision;
	}

	/** Returns the name of the branch. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns a copy of this revision on the given branch. */
	public CommitTreeRevision withBranchName(String branchName) {
		return new CommitTreeRevision(revision, branchName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitTreeRevision other)) {
			return false;
		}
		return revision.equals(other.revision) && branchName.equals(other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return branchName + ":" + revision;
	}
}
