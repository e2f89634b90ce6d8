package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * The kind of a change of a single file, and where the file came from if it was moved or copied (origin path and
 * origin commit).
 */
public class RepositoryChangeInfo implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The path the file was moved or copied from; <code>null</code> if none. */
	protected final @Nullable String originPath;

	/** The commit the file was moved or copied from; <code>null</code> if none. */
	protected final @Nullable CommitDescriptor originCommit;

	/** The kind of change. */
	protected ERepositoryChangeType changeType;

	/** Constructor. */
	public RepositoryChangeInfo(@Nullable String originPath, @Nullable CommitDescriptor originCommit,
			ERepositoryChangeType changeType) {
		this.originPath = originPath;
		this.originCommit = originCommit;
		this.changeType = changeType;
	}

	/** Returns the path the file was moved or copied from, or <code>null</code>. */
	public @Nullable String getOriginPath() {
		return originPath;
	}

	/** Returns the commit the file was moved or copied from, or <code>null</code>. */
	public @Nullable CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Sets the kind of change. */
	public void setChangeType(ERepositoryChangeType changeType) {
		this.changeType = changeType;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (originPath == null) {
			return changeType.toString();
		}
		return changeType + " from " + originPath + " @ " + originCommit;
	}
}
