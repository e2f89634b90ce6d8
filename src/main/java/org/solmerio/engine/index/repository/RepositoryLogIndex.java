package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Index for log per commit. */
@Index(name = RepositoryLogIndex.INDEX_NAME, options = {
		EStorageOption.COMMIT_ISOLATED })
public class RepositoryLogIndex
		extends CommitAssociationIndexBase<RepositoryLogEntryAggregate>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "repository-log";

	/** Artificial commit author for initial commit. */
	public static final String INITIAL_COMMIT_AUTHOR = "Melnevo import";

	/** Artificial commit message for initial commit. */
	public static final String INITIAL_COMMIT_MESSAGE = "Melnevo import";

	/** Constructor. */
	public RepositoryLogIndex(IStore store) {
		super(store);
	}

	/** Clears the index. Use with care, this cannot be undone! */
	public void clear() throws StorageException {
		// This removes every entry of this index's store, for all commits.
		StorageUtils.clearStore(store);
	}

	/**
	 * Sets the primary log entry for the given commit.
	 */
	public void setPrimaryLogEntry(RepositoryLogEntry repositoryLogEntry)
			throws StorageException {
		// Reads the stored aggregate first, so that the secondary entries already recorded for the
		// commit are kept when the primary entry is written back.
		RepositoryLogEntryAggregate aggregateEntry = getOrCreateAggregateEntry(
				repositoryLogEntry.getCommit());
		aggregateEntry.setPrimaryLogEntry(repositoryLogEntry);
		setEntry(aggregateEntry);
	}

	/**
	 * Add a secondary log entry.
	 */
	public void addSecondaryLogEntry(RepositoryLogEntry repositoryLogEntry)
			throws StorageException {
		// Reads the stored aggregate first and appends to it, so that earlier primary and
		// secondary entries of the commit are kept.
		RepositoryLogEntryAggregate aggregateEntry = getOrCreateAggregateEntry(
				repositoryLogEntry.getCommit());
		aggregateEntry.addSecondaryLogEntry(repositoryLogEntry);
		setEntry(aggregateEntry);
	}

	/** Retrieves the current value for the given commit or creates a new one. */
	private RepositoryLogEntryAggregate getOrCreateAggregateEntry(
			CommitDescriptor commit) throws StorageException {
		RepositoryLogEntryAggregate entry = getEntry(commit);
		if (entry != null) {
			return entry;
		}

		// The new aggregate is not stored here. It is only persisted by the caller's setEntry.
		return new RepositoryLogEntryAggregate();
	}

	/**
	 * Sets the RepositoryLogEntry for the given commit. Delegates to
	 * setPrimaryLogEntry.
	 */
	public void setEntry(RepositoryLogEntry entry) throws StorageException {
		// Goes through the aggregate like setPrimaryLogEntry, so secondary entries of the commit
		// survive.
		setPrimaryLogEntry(entry);
	}
}
