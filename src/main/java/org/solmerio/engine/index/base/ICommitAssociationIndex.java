package org.solmerio.engine.index.base;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that holds at most one value per commit.
 *
 * @param <T>
 *            the type of the values
 */
public interface ICommitAssociationIndex<T> {

	/** Returns the value of the given commit, or <code>null</code>. */
	@Nullable
	T getEntry(CommitDescriptor commit) throws StorageException;

	/** Returns the values of the given commits, in the same order; <code>null</code> for commits without value. */
	List<@Nullable T> getEntries(List<? extends CommitDescriptor> commits) throws StorageException;
}
