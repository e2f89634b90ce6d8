package org.solmerio.engine.index.repository;

import java.util.Date;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Read-only data class that describes a change of a single file in a single
 * commit of a single repository identified by {@code path} and
 * {@code revision}.
 */
@IndexValueClass
public class RepositoryChangeEntry extends RepositoryChangeInfo {

	private static final long serialVersionUID = 1L;

	/** Path of the changed file relative to the repository root. */
	private final String path;

	/** The revision of the version that this instance of the change belongs to. */
	private final String revision;

	/** The commit in which the change became present. */
	private final CommitDescriptor commit;

	/** Constructor without origin information. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit) {
		this(path, revision, changeType, commit, null, null);
	}

	/**
	 * Convenience constructor which sets the {@code originPath} and
	 * {@code originCommit} directly from a {@link RepositoryChangeInfo} object.
	 */
	public RepositoryChangeEntry(String path, String revision, CommitDescriptor commit,
			RepositoryChangeInfo changeInfo) {
		this(path, revision, changeInfo.getChangeType(), commit, changeInfo.getOriginPath(),
				changeInfo.getOriginCommit());
	}

	/**
	 * Copy constructor for use when a repository change entry is mapped from one
	 * path to another.
	 *
	 * @param path       The new path to set.
	 * @param originPath The origin path to set, to allow distinguishing entries
	 *                   belonging to one another (i.e. this is usually the old
	 *                   {@link #path}).
	 * @param entry      The file from which to copy all other values. Can not be
	 *                   null.
	 */
	public RepositoryChangeEntry(String path, String originPath, RepositoryChangeEntry entry) {
		// Only path and originPath are replaced. Revision, change type, commit and origin commit
		// are copied from the entry.
		this(path, entry.revision, entry.changeType, entry.commit, originPath, entry.originCommit);
	}

	/** Main constructor. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType, CommitDescriptor commit,
			String originPath, CommitDescriptor originCommit) {

		// The superclass stores the origin fields and change type first, and the assertions below
		// then check them.
		super(originPath, originCommit, changeType);
		CCSMAssert.isNotNull(changeType, "The change type may not be null for a repository change entry");

		CCSMAssert.isNotNull(path, "The path may not be null for a repository change entry");
		this.path = path;

		CCSMAssert.isNotNull(revision, "The revision may not be null for a repository change entry");
		this.revision = revision;

		CCSMAssert.isNotNull(commit, "The commit may not be null for a repository change entry");
		this.commit = commit;

		// An origin commit without an origin path is rejected. An origin path without an origin
		// commit is allowed.
		CCSMAssert.isFalse(originPath == null && originCommit != null,
				"Invalid combination of origin path (null) and origin timestamp (not -1) in RepositoryChangeEntry constructor");
	}

	/**
	 * Returns the path relative to the (configured part of the) repository root.
	 */
	public String getRepositoryPath() {
		return path;
	}

	/**
	 * Returns the revision of the file that this entry relates to.
	 */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit in which the change became present. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(path);
		result.append('|');
		result.append(revision);
		result.append('|');
		result.append(changeType);
		result.append('|');
		// The timestamp is read as epoch milliseconds, for example "Thu Jan 01 00:00:00 UTC 1970
		// (main:0)" with the date text depending on the default time zone.
		result.append(new Date(commit.getTimestamp()) + " (" + commit.getBranchName() + ":" + commit.getTimestamp() + ")");

		if (originPath != null) {
			result.append("| origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		} else {
			result.append("| no change in origin");
		}

		return result.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same six fields as equals, keeping hashCode consistent with it.
		return Objects.hash(path, revision, changeType, commit, originPath, originCommit);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Compares path, origin path, revision, change type, commit and origin commit.
	 */
	@Override
	public boolean equals(Object obj) {
		// instanceof also accepts subclasses, which are then compared on these six fields only.
		if (obj instanceof RepositoryChangeEntry other) {
			return path.equals(other.path) && Objects.equals(this.originPath, other.originPath)
					&& revision.equals(other.revision) && this.changeType == other.changeType
					&& commit.equals(other.commit) && Objects.equals(originCommit, other.originCommit);
		}
		return false;
	}
}
