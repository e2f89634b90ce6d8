package org.solmerio.engine.index.shared;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A repository log entry represents a commit in the repository.
 */
@IndexValueClass
public interface IRepositoryLogEntry {

	/** Returns the commit descriptor. */
	CommitDescriptor getCommit();

	/** Returns the revision for this log entry. */
	String getRevision();

	/** Returns the commit message for this log entry. */
	@Nullable
	String getMessage();

	/** Returns the author of the commit. */
	String getAuthor();

	/** Returns the email of the commit. Can be null. */
	@Nullable
	String getEmail();

	/** Returns the number of files that were added in this commit. */
	int getNumAddedFiles();

	/** Returns the number of files that were changed in this commit. */
	int getNumChangedFiles();

	/** Returns the number of files that were deleted in this commit. */
	int getNumDeletedFiles();

	/**
	 * Returns true if this commit changed zero files, i.e. if all of
	 * {@link #getNumAddedFiles()}, {@link #getNumChangedFiles()}, and
	 * {@link #getNumDeletedFiles()} return zero.
	 */
	default boolean isEmpty() {
		// Only the three file counts matter, so a commit with a message but no touched files is
		// empty. The check stops at the first non-zero count.
		return getNumAddedFiles() == 0
				&& getNumChangedFiles() == 0
				&& getNumDeletedFiles() == 0;
	}

	/** Returns the commit types of the commit. */
	Set<ECommitType> getCommitTypes();
}
