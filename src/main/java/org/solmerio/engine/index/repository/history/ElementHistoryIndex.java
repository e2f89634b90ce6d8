package org.solmerio.engine.index.repository.history;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index for holding information about element history. These are fragments of
 * each file's history along a chain of commits.
 */
@Index(name = ElementHistoryIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ElementHistoryIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "elementhistory";

	/** Delegate value index. */
	private final SerializationBasedValueIndex<ElementHistoryEntry> delegate;

	/** Constructor. */
	public ElementHistoryIndex(IStore store) {
		delegate = new SerializationBasedValueIndex<>(store);
	}

	/**
	 * Inserts the given ElementHistoryEntry for the specified path. If an entry
	 * already exists for the given path, they are combined in an
	 * application-specific manner.
	 */
	public void insertAndMergeHistoryEntries(
			PairList<String, ElementHistoryEntry> pathToHistoryEntry)
			throws StorageException {

		// Both lists are positional, so the merge function sees the stored entry and the incoming
		// entry for the same path. The result replaces the stored entry.
		delegate.setOrMergeValues(pathToHistoryEntry, (oldEntry, newEntry) -> {
			if (newEntry.getChangeType() == EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD
					&& oldEntry.getCommit().equals(newEntry.getCommit())) {
				// Special case: an external upload on the same commit keeps the
				// existing entry
				return oldEntry;
			}
			// Every other case overwrites the stored entry, including an upload on a different
			// commit, so the latest write wins.
			return newEntry;
		});
	}

	/** Returns all {@link ElementHistoryEntry}s for the uniformPath. */
	public List<@Nullable ElementHistoryEntry> getHistoryEntries(
			List<String> uniformPaths, boolean forceExistence)
			throws StorageException {
		return delegate.getValues(uniformPaths, forceExistence);
	}

	/**
	 * Returns all {@link ElementHistoryEntry}s for the uniformPath. The
	 * resulting list may contain null-values.
	 */
	public List<@Nullable ElementHistoryEntry> getHistoryEntries(
			List<String> uniformPaths) throws StorageException {
		// Callers match results to paths by position, so the list keeps the order and length of
		// uniformPaths. Paths without an entry yield null.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Sets the {@link ElementHistoryEntry} for the uniformPath. If an
	 * {@link ElementHistoryEntry} is already present it will be overwritten.
	 */
	public void setHistoryEntries(
			PairList<String, ElementHistoryEntry> elementHistoryEntries)
			throws StorageException {
		// Plain overwrite without the merge function, so the external-upload rule of
		// insertAndMergeHistoryEntries does not apply here.
		delegate.setValues(elementHistoryEntries);
	}

	/**
	 * Sets the {@link ElementHistoryEntry} for the uniformPath. If an
	 * {@link ElementHistoryEntry} is already present it will be overwritten.
	 */
	public void setHistoryEntry(String uniformPath,
			ElementHistoryEntry elementHistoryEntry) throws StorageException {
		delegate.setValue(uniformPath, elementHistoryEntry);
	}

	/**
	 * Fetches all {@link ElementHistoryEntry}s with the given uniformPathPrefix
	 */
	public PairList<String, ElementHistoryEntry> getEntriesByUniformPathPrefix(
			String uniformPathPrefix) throws StorageException {
		return delegate.getEntriesStartingWith(uniformPathPrefix);
	}

	/** Return the latest {@link ElementHistoryEntry} for the uniformPath. */
	public @Nullable ElementHistoryEntry getHistoryEntry(String uniformPath)
			throws StorageException {
		// One entry is stored per path, and a later write replaces it. Returns null if the path
		// has none.
		return delegate.getValue(uniformPath);
	}

	/** Removes the {@link ElementHistoryEntry} for the uniformPath. */
	public void removeHistoryEntry(String uniformPath) throws StorageException {
		delegate.removeValue(uniformPath);
	}

	/** Returns all {@link ElementHistoryEntry}s as a {@link PairList}. */
	public PairList<String, ElementHistoryEntry> getAllHistoryEntries()
			throws StorageException {
		return delegate.getAllEntries();
	}
}
