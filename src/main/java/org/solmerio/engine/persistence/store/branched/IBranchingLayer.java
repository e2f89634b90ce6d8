package org.solmerio.engine.persistence.store.branched;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICopyAndManagementCapability;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the history of a store as commits on branches: each commit has a parent, and reading a commit shows the
 * state written up to it along its ancestors.
 */
public interface IBranchingLayer {

	/**
	 * Creates the branching layer for the raw store of the schema entry. Stores whose engine can copy stores cheaply
	 * (see {@link ICopyAndManagementCapability}) keep a copy per commit, all others keep the changes of each commit
	 * as a layer.
	 */
	static IBranchingLayer create(IStore store, SchemaEntry entry) {
		Optional<ICopyAndManagementCapability> copyCapability = store
				.getCapability(ICopyAndManagementCapability.class);
		if (copyCapability.isPresent()) {
			return new StoreCopyBranchingLayer(store, copyCapability.get());
		}
		return new CommitLayeringBranchingLayer(store);
	}

	/** Opens the store as given by the history access option. */
	IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException;

	/** Removes all commits after the timestamp of each given branch, and all commits based on them. */
	void performRollback(Map<String, Long> timestampByBranch) throws StorageException;

	/** Returns the infos of all commits. */
	List<BranchCommitInfo> getCommitInfos() throws StorageException;

	/** Returns the infos of all commits of the branch, ordered by timestamp. */
	List<BranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException;

	/** Returns the newest commit of the branch at or before the timestamp, or <code>null</code> if there is none. */
	BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException;

	/**
	 * Returns the value of the key as seen by each of the given commits (branch and timestamp), or
	 * {@link BranchCommitInsertingStore#TOMB_STONE_MARKER} for a commit that does not exist.
	 */
	List<byte[]> getValues(PairList<String, Long> allBranchNamesAndTimestamps, byte[] key) throws StorageException;

	/** Removes stored data that no commit references any more and returns the number of removed entries. */
	long removeOrphanedDataEntries(ICancelable cancelable) throws StorageException;
}
