package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index storing all clones that were detected in a given resource, not filtered
 * by any other criterion, e.g. redundancy.
 * 
 */
@Index(name = CloneListIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class CloneListIndex implements IProjectIndex {

	/**
	 * Name of the individual clone index. Needs to be the same as the
	 * {@link Index#name()} above
	 */
	public static final String INDEX_NAME = "clone-list";

	/** Underlying index. */
	private final SerializationBasedValueIndex<ArrayList<CloneInfo>> delegate;

	/** Constructor. */
	public CloneListIndex(IStore store) {
		// Storage options come from the annotation on the class; the delegate stores each path's
		// list as one serialized value.
		delegate = new SerializationBasedValueIndex<>(store);
	}

	/**
	 * Returns the lists of {@link CloneInfo} for the given elements associated with
	 * this index.
	 *
	 * The result list contains exactly one entry for each path. If no clone
	 * information is available for a given path, the corresponding entry is
	 * null.
	 *
	 * @param uniformPaths Requested path.
	 */
	public List<@Nullable ArrayList<CloneInfo>> getCloneLists(
			List<String> uniformPaths) throws StorageException {
		// Result positions match uniformPaths, and a missing path yields null instead of being
		// dropped, so callers must handle null entries.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Returns the list of {@link CloneInfo} for the given element associated with
	 * this index.
	 *
	 * @param uniformPath Requested path.
	 */
	public @Nullable ArrayList<CloneInfo> getCloneList(String uniformPath)
			throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Sets new values for this index, overwriting existing ones.
	 * 
	 * @param uniformPathsAndCloneLists
	 *            new values to be set.
	 *
	 * @throws StorageException Thrown in case storing the clones fails.
	 */
	public void setCloneLists(
			PairList<String, ArrayList<CloneInfo>> uniformPathsAndCloneLists)
			throws StorageException {
		
		// Each pair replaces the whole stored list for its path; lists are not merged with earlier
		// values.
		delegate.setValues(uniformPathsAndCloneLists);
	}

	/**
	 * Removes the clones associated with the given resources.
	 * 
	 * @throws StorageException Thrown in case removing the clones fails.
	 */
	public void removeEntries(Collection<String> uniformPaths)
			throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Returns all clone list information.
	 *
	 * @throws StorageException Thrown in case reading all clones fails.
	 */
	public PairList<String, ArrayList<CloneInfo>> getAllCloneLists()
			throws StorageException {
		// This loads the list of every path at once, so the cost grows with the size of the whole
		// index.
		return delegate.getAllEntries();
	}
}
