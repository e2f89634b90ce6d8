package org.solmerio.engine.persistence.store.branched;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes into a commit of a {@link CommitLayeringBranchingLayer} and reads the state of the commit including the
 * writes (see {@link BranchCommitReadingStore} for the encoding). Removals are stored as tombstones, so they hide the
 * key in older layers.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/** The stored entry of a removed key. */
	public static final byte[] TOMB_STONE_MARKER = { TOMB_STONE_MARKER_BYTE };

	/** The prefix of the layer that is written. */
	private final byte[] writeLayerPrefix;

	/** Constructor. The first commit name is the commit that is written. */
	public BranchCommitInsertingStore(IStore store, PlainCommitLayeringDataLayout dataLayout,
			List<byte[]> commitNamesNewestFirst) {
		super(store, dataLayout, commitNamesNewestFirst);
		writeLayerPrefix = dataLayout.createLayerPrefix(commitNamesNewestFirst.get(0));
	}

	/** Stores the commit info. */
	public static void writeCommit(IBranchCommitInfo commit, IStore store, PlainCommitLayeringDataLayout dataLayout)
			throws StorageException {
		store.put(dataLayout.createCommitInfoKey(commit.getCommitName()), BranchCommitInfo.serialize(commit));
	}

	/** Fails if an existing commit is written with another parent than it was created with. */
	public static void checkForConsistentParent(byte[] parentCommitName, IBranchCommitInfo commit)
			throws StorageException {
		if (!Arrays.equals(parentCommitName, commit.getParentCommitName())) {
			throw new StorageException("Commit " + formatCommitName(commit.getCommitName())
					+ " was created with another parent than " + formatParent(parentCommitName));
		}
	}

	/** Formats a parent commit name that may be <code>null</code>. */
	private static String formatParent(byte[] parentCommitName) {
		if (parentCommitName == null) {
			return "none";
		}
		return formatCommitName(parentCommitName);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		put(PairList.from(key, value));
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] value = keysValues.getSecond(i);
			byte[] storedValue;
			if (value.length < REFERENCE_LENGTH - 1) {
				storedValue = concat(new byte[] { INLINE_VALUE_MARKER }, value);
			} else {
				storedValue = hash(value);
				entries.add(dataKey(storedValue), value);
			}
			entries.add(concat(writeLayerPrefix, keysValues.getFirst(i)), storedValue);
		}
		store.put(entries);
	}

	/** Returns the SHA-1 hash of the value. */
	private static byte[] hash(byte[] value) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(value);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("SHA-1 is available in every JVM", e);
		}
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		store.put(concat(writeLayerPrefix, key), TOMB_STONE_MARKER);
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		PairList<byte[], byte[]> tombStones = new PairList<>(keys.size());
		for (byte[] key : keys) {
			tombStones.add(concat(writeLayerPrefix, key), TOMB_STONE_MARKER);
		}
		store.put(tombStones);
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		remove(StorageUtils.listKeysStartingWith(prefix, this));
	}
}
