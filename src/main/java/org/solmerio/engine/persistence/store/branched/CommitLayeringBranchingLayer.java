/*
 * Keeps the entries written in each commit under that commit's own key prefix in the raw store, so
 * a commit's state is its layer plus the layers of its ancestors. Reads and writes go through
 * stores built on the commit chain, newest first, so a newer layer shadows an older one. Creating
 * a commit seals its parent, sets its depth and moves the branch's head pointer. Head reads use
 * that pointer, rollbacks rebuild the pointers, and orphaned deduplicated values are found by mark
 * and sweep over all layer entries.
 */
package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Branching layer that keeps the entries written in each commit as a layer in the raw store (see
 * {@link PlainCommitLayeringDataLayout}). Reading a commit merges its layer with the layers of its ancestors. The
 * head commit of each branch is kept as pointer.
 */
public class CommitLayeringBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase {

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore store) {
		this(store, new PlainCommitLayeringDataLayout());
	}

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore store, PlainCommitLayeringDataLayout dataLayout) {
		super(store, dataLayout);
	}

	/** Returns the names of the commit and all its ancestors, newest first. */
	private List<byte[]> getCommitChain(byte[] commitName) throws StorageException {
		List<byte[]> chain = new ArrayList<>();
		byte[] current = commitName;
		// The walk stops at a root, whose parent is null; for C with parent B with parent A the
		// chain is [C, B, A]. A missing ancestor throws rather than returning a partial chain.
		while (current != null) {
			BranchCommitInfo commit = readCommit(current);
			if (commit == null) {
				throw new StorageException("Commit " + BranchCommitReadingStore.formatCommitName(current)
						+ " was not found!");
			}
			chain.add(current);
			current = commit.getParentCommitName();
		}
		return chain;
	}

	@Override
	protected IStore createReadingStore(byte[] commitName) throws StorageException {
		return new BranchCommitReadingStore(store, dataLayout, getCommitChain(commitName));
	}

	/** Returns a store that reads only the entries written in the commit itself. */
	public IStore createExactCommitReadingStore(byte[] commitName) throws StorageException {
		// Only one layer is read, so a key written only by an ancestor reads as null here.
		return new BranchCommitReadingStore(store, dataLayout, List.of(commitName));
	}

	@Override
	public BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException {
		// Long.MAX_VALUE is the timestamp of head reads; the stored head pointer answers those
		// directly, and without a pointer the base class lookup is used.
		if (timestamp == Long.MAX_VALUE) {
			byte[] headCommitName = store.get(dataLayout.createHeadKey(branchName));
			if (headCommitName != null) {
				return readCommit(headCommitName);
			}
		}
		return super.getNewestCommitBeforeOrAt(branchName, timestamp);
	}

	@Override
	protected IStore createWritingStore(byte[] commitName, byte[] parentCommitName) throws StorageException {
		// The lock is per commit name, so two writers opening the same new commit cannot both see
		// it missing and both create it.
		Lock lock = store.obtainLock("commit-creation-" + StringUtils.encodeAsHex(commitName));
		lock.lock();
		try {
			BranchCommitInfo commit = readCommit(commitName);
			if (commit == null) {
				createCommit(commitName, parentCommitName);
			} else if (commit.getStatus() == ECommitStatus.SEALED) {
				throw new StorageException("Can not write to commit "
						+ BranchCommitReadingStore.formatCommitName(commitName) + " as it is already sealed!");
			} else {
				// An existing writable commit is reopened, after the given parent is checked
				// against the stored one.
				BranchCommitInsertingStore.checkForConsistentParent(parentCommitName, commit);
			}
		} finally {
			lock.unlock();
		}
		// The writing store gets the whole chain, so reads during writing also see ancestor
		// entries.
		return new BranchCommitInsertingStore(store, dataLayout, getCommitChain(commitName));
	}

	/** Creates the commit, seals its parent and moves the head pointer of the branch if the commit is newer. */
	private void createCommit(byte[] commitName, byte[] parentCommitName) throws StorageException {
		// A root has depth 1; a child of a depth 3 parent gets depth 4.
		int depth = 1;
		if (parentCommitName != null) {
			BranchCommitInfo parentCommit = readCommit(parentCommitName);
			if (parentCommit == null) {
				throw new StorageException("Parent commit " + BranchCommitReadingStore.formatCommitName(parentCommitName)
						+ " was not found! Is the parent commit correct?");
			}
			// Once sealed, createWritingStore refuses further writes to the parent, so a commit
			// with a child stays fixed.
			if (parentCommit.getStatus() != ECommitStatus.SEALED) {
				BranchCommitInsertingStore.writeCommit(parentCommit.cloneWithNewStatus(ECommitStatus.SEALED), store,
						dataLayout);
			}
			depth = parentCommit.getDepth() + 1;
		}
		BranchCommitInfo commit = new BranchCommitInfo(commitName, parentCommitName, null, depth,
				ECommitStatus.WRITEABLE);
		BranchCommitInsertingStore.writeCommit(commit, store, dataLayout);

		byte[] headKey = dataLayout.createHeadKey(commit.getBranchName());
		byte[] headCommitName = store.get(headKey);
		// The pointer only moves forward: with the head at timestamp 200, a new commit at 150 or
		// 200 leaves it unchanged.
		if (headCommitName == null
				|| parseCommitName(headCommitName).getSecond() < commit.getTimestamp()) {
			store.put(headKey, commitName);
		}
	}

	@Override
	protected void deleteCommit(byte[] commitKey) throws StorageException {
		byte[] commitName = dataLayout.extractCommitNameFromCommitInfoKey(commitKey);
		// The layer is removed before the info; its deduplicated values are left for
		// removeOrphanedDataEntries.
		store.removeByPrefix(dataLayout.createLayerPrefix(commitName));
		store.remove(commitKey);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		super.performRollback(timestampByBranch);
		// Removed commits may have been heads, so every pointer is rebuilt from the remaining
		// commits.
		recalculateHeadCommitPointers();
	}

	/** Sets the head pointer of each branch to its newest commit, e.g. after commits were removed or copied. */
	public void recalculateHeadCommitPointers() throws StorageException {
		Map<String, BranchCommitInfo> heads = new HashMap<>();
		for (BranchCommitInfo commit : getCommitInfos()) {
			BranchCommitInfo head = heads.get(commit.getBranchName());
			// For equal timestamps the commit seen first stays the head.
			if (head == null || head.getTimestamp() < commit.getTimestamp()) {
				heads.put(commit.getBranchName(), commit);
			}
		}
		// Clearing all pointers first drops the pointer of a branch with no commits left.
		store.removeByPrefix(dataLayout.getHeadKeyPrefix());
		PairList<byte[], byte[]> headPointers = new PairList<>();
		for (BranchCommitInfo head : heads.values()) {
			headPointers.add(dataLayout.createHeadKey(head.getBranchName()), head.getCommitName());
		}
		store.put(headPointers);
	}

	@Override
	public List<byte[]> getValues(PairList<String, Long> allBranchNamesAndTimestamps, byte[] key)
			throws StorageException {
		List<byte[]> values = new ArrayList<>(allBranchNamesAndTimestamps.size());
		for (int i = 0; i < allBranchNamesAndTimestamps.size(); i++) {
			byte[] commitName = createCommitName(allBranchNamesAndTimestamps.getFirst(i),
					allBranchNamesAndTimestamps.getSecond(i));
			// A missing commit yields the tombstone marker here, where createReadingStore would
			// throw.
			if (readCommit(commitName) == null) {
				values.add(BranchCommitInsertingStore.TOMB_STONE_MARKER);
			} else {
				values.add(createReadingStore(commitName).get(key));
			}
		}
		return values;
	}

	@Override
	public long removeOrphanedDataEntries(ICancelable cancelable) throws StorageException {
		// Every stored hash starts as unused; each one referenced by any layer entry is removed
		// below.
		Set<StorageKey> unusedReferences = new HashSet<>();
		store.scanKeys(BranchCommitReadingStore.DATA_KEY_PREFIX, (key, value) -> unusedReferences
				.add(new StorageKey(BranchCommitReadingStore.extractReferenceHash(key))));
		// Cancelling before the removal returns 0 and deletes nothing.
		if (cancelable.isCanceled()) {
			return 0;
		}
		store.scan(dataLayout.getLayerKeyPrefix(), (key, value) -> {
			// Only 20-byte entries are references; inline values and tombstones have other
			// lengths.
			if (!BranchCommitReadingStore.isActualValueOrTombStone(value)) {
				unusedReferences.remove(new StorageKey(value));
			}
		});
		if (cancelable.isCanceled()) {
			return 0;
		}
		List<byte[]> dataKeys = new ArrayList<>();
		for (StorageKey reference : unusedReferences) {
			dataKeys.add(BranchCommitReadingStore.dataKey(reference.getKey()));
		}
		store.remove(dataKeys);
		return dataKeys.size();
	}
}
