package org.solmerio.engine.persistence.store.branched;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of branching layers that keep a {@link BranchCommitInfo} per commit in the store. A commit name is the
 * UTF-8 branch name, a zero byte and the timestamp as 8 bytes, so names are ordered by branch and then by time.
 */
public abstract class BranchCommitInfoBasedBranchingLayerBase implements IBranchingLayer {

	/** The branch name used for unbranched access. */
	private static final String UNBRANCHED_BRANCH_NAME = "";

	/** The raw store. */
	protected final IStore store;

	/** The layout of the keys in the raw store. */
	protected final PlainCommitLayeringDataLayout dataLayout;

	/** Constructor. */
	protected BranchCommitInfoBasedBranchingLayerBase(IStore store, PlainCommitLayeringDataLayout dataLayout) {
		this.store = store;
		this.dataLayout = dataLayout;
	}

	/** Returns the name of the commit on the branch at the timestamp. */
	public static byte[] createCommitName(String branchName, long timestamp) {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(branch.length + 1 + Long.BYTES).put(branch).put((byte) 0).putLong(timestamp)
				.array();
	}

	/** Returns the branch name and timestamp of a name created by {@link #createCommitName(String, long)}. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		int branchLength = commitName.length - 1 - Long.BYTES;
		String branchName = new String(commitName, 0, branchLength, StandardCharsets.UTF_8);
		return new Pair<>(branchName, ByteBuffer.wrap(commitName, branchLength + 1, Long.BYTES).getLong());
	}

	/** Returns the commit name contained in a commit (info) key, as returned by {@link #getCommitKeys()}. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		return new PlainCommitLayeringDataLayout().extractCommitNameFromCommitInfoKey(commitKey);
	}

	/** Returns the branch name and timestamp of a commit (info) key. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(extractCommitNameFromCommitKey(commitKey));
	}

	/** Returns whether the raw store of a branched index holds the commit. */
	public static boolean commitExists(byte[] commitName, IStore store) throws StorageException {
		return store.get(new PlainCommitLayeringDataLayout().createCommitInfoKey(commitName)) != null;
	}

	/** Returns the info of the commit or <code>null</code> if it does not exist. */
	public BranchCommitInfo readCommit(byte[] commitName) throws StorageException {
		byte[] value = store.get(dataLayout.createCommitInfoKey(commitName));
		if (value == null) {
			return null;
		}
		return BranchCommitInfo.deserialize(value);
	}

	/** Returns the keys of the infos of all commits. */
	public List<byte[]> getCommitKeys() throws StorageException {
		return StorageUtils.listKeysStartingWith(new byte[] { PlainCommitLayeringDataLayout.COMMIT_INFO_PREFIX },
				store);
	}

	/** Returns the keys of the infos of all commits of the branch, ordered by timestamp. */
	public List<byte[]> getCommitKeysForBranch(String branchName) throws StorageException {
		return StorageUtils.listKeysStartingWith(dataLayout.createCommitInfoKeyPrefix(branchName), store);
	}

	@Override
	public List<BranchCommitInfo> getCommitInfos() throws StorageException {
		return readCommitInfos(new byte[] { PlainCommitLayeringDataLayout.COMMIT_INFO_PREFIX });
	}

	@Override
	public List<BranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException {
		return readCommitInfos(dataLayout.createCommitInfoKeyPrefix(branchName));
	}

	/** Reads the commit infos whose keys start with the prefix. */
	private List<BranchCommitInfo> readCommitInfos(byte[] prefix) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(prefix, (key, value) -> values.add(value));
		List<BranchCommitInfo> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(BranchCommitInfo.deserialize(value));
		}
		return result;
	}

	@Override
	public BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException {
		BranchCommitInfo newest = null;
		for (BranchCommitInfo commit : getCommitInfosForBranch(branchName)) {
			if (commit.getTimestamp() <= timestamp) {
				newest = commit;
			}
		}
		return newest;
	}

	@Override
	public IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException {
		String branchName = historyAccessOption.getBranchName();
		if (branchName == null) {
			branchName = UNBRANCHED_BRANCH_NAME;
		}

		if (historyAccessOption.isWriteMode()) {
			long timestamp = historyAccessOption.getTimestamp();
			BranchCommitInfo parent;
			if (historyAccessOption.hasExplicitParentCommit()) {
				parent = getNewestCommitBeforeOrAt(historyAccessOption.getExplicitParentBranchName(),
						historyAccessOption.getExplicitParentTimestamp());
			} else {
				parent = getNewestCommitOfBranchOrUnbranched(branchName, timestamp - 1);
			}
			byte[] parentCommitName = null;
			if (parent != null) {
				parentCommitName = parent.getCommitName();
			}
			return createWritingStore(createCommitName(branchName, timestamp), parentCommitName);
		}

		long timestamp = historyAccessOption.getTimestamp();
		if (historyAccessOption.isReadHead()) {
			timestamp = Long.MAX_VALUE;
		}
		BranchCommitInfo commit = getNewestCommitOfBranchOrUnbranched(branchName, timestamp);
		if (commit == null) {
			return new BranchCommitReadingStore(store, dataLayout, List.of());
		}
		return new ReadOnlyStore(createReadingStore(commit.getCommitName()));
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<BranchCommitInfo> commits = getCommitInfos();
		Set<StorageKey> removedCommitNames = new HashSet<>();
		for (BranchCommitInfo commit : commits) {
			Long timestamp = timestampByBranch.get(commit.getBranchName());
			if (timestamp != null && commit.getTimestamp() > timestamp) {
				removedCommitNames.add(new StorageKey(commit.getCommitName()));
			}
		}

		// commits based on removed commits are removed as well
		boolean changed = true;
		while (changed) {
			changed = false;
			for (BranchCommitInfo commit : commits) {
				if (commit.getParentCommitName() != null
						&& removedCommitNames.contains(new StorageKey(commit.getParentCommitName()))) {
					changed |= removedCommitNames.add(new StorageKey(commit.getCommitName()));
				}
			}
		}

		for (StorageKey commitName : removedCommitNames) {
			deleteCommit(dataLayout.createCommitInfoKey(commitName.getKey()));
		}
	}

	/**
	 * Returns the newest commit of the branch before or at the timestamp; for a branch without one, the newest
	 * unbranched commit (data written unbranched, e.g. at project creation, is the base of every branch).
	 */
	private BranchCommitInfo getNewestCommitOfBranchOrUnbranched(String branchName, long timestamp)
			throws StorageException {
		BranchCommitInfo commit = getNewestCommitBeforeOrAt(branchName, timestamp);
		if (commit == null && !UNBRANCHED_BRANCH_NAME.equals(branchName)) {
			return getNewestCommitBeforeOrAt(UNBRANCHED_BRANCH_NAME, timestamp);
		}
		return commit;
	}

	/** Returns the store that reads the state of the commit. */
	protected abstract IStore createReadingStore(byte[] commitName) throws StorageException;

	/** Returns the store that writes into the commit, creating the commit with the given parent if needed. */
	protected abstract IStore createWritingStore(byte[] commitName, byte[] parentCommitName) throws StorageException;

	/** Deletes the commit with the given info key and all its data. */
	protected abstract void deleteCommit(byte[] commitKey) throws StorageException;
}
