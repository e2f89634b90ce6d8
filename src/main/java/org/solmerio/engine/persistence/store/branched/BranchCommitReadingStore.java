package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Reads the state of a commit of a {@link CommitLayeringBranchingLayer}: the entries written in the commit and its
 * ancestors, where the newest layer decides. Stored entries are encoded: a tombstone marks a removed key, short
 * values are stored inline behind a marker byte, and longer values are stored once under {@link #DATA_KEY_PREFIX} and
 * their hash, which the entry holds as reference.
 */
public class BranchCommitReadingStore extends StoreBase {

	/** Prefix of the keys of the deduplicated values. */
	public static final byte[] DATA_KEY_PREFIX = { 'd' };

	/** Length of a reference (a SHA-1 hash). */
	/* package */ static final int REFERENCE_LENGTH = 20;

	/** Marker byte of an entry holding the value inline. */
	/* package */ static final byte INLINE_VALUE_MARKER = 1;

	/** Marker byte of a tombstone. */
	/* package */ static final byte TOMB_STONE_MARKER_BYTE = 0;

	/** The raw store. */
	protected final IStore store;

	/** The key layout. */
	protected final PlainCommitLayeringDataLayout dataLayout;

	/** The layer prefixes, newest commit first. */
	private final List<byte[]> layerPrefixes = new ArrayList<>();

	/** Constructor. */
	public BranchCommitReadingStore(IStore store, PlainCommitLayeringDataLayout dataLayout,
			List<byte[]> commitNamesNewestFirst) {
		this.store = store;
		this.dataLayout = dataLayout;
		for (byte[] commitName : commitNamesNewestFirst) {
			layerPrefixes.add(dataLayout.createLayerPrefix(commitName));
		}
	}

	/** Returns the commit name as "branch@timestamp". */
	public static String formatCommitName(byte[] commitName) {
		Pair<String, Long> branchAndTimestamp = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName);
		return branchAndTimestamp.getFirst() + "@" + branchAndTimestamp.getSecond();
	}

	/** Returns the key of the deduplicated value with the given hash. */
	public static byte[] dataKey(byte[] referenceHash) {
		return concat(DATA_KEY_PREFIX, referenceHash);
	}

	/** Returns the hash of a key created by {@link #dataKey(byte[])}. */
	public static byte[] extractReferenceHash(byte[] dataKey) {
		return Arrays.copyOfRange(dataKey, DATA_KEY_PREFIX.length, dataKey.length);
	}

	/** Returns whether the stored entry marks a removed key. */
	public static boolean isTombStone(byte[] storedValue) {
		return storedValue != null && storedValue.length == 1 && storedValue[0] == TOMB_STONE_MARKER_BYTE;
	}

	/** Returns whether the stored entry is an inline value or a tombstone, i.e. not a reference. */
	public static boolean isActualValueOrTombStone(byte[] storedValue) {
		return storedValue.length != REFERENCE_LENGTH;
	}

	/** Returns the concatenation of the arrays. */
	/* package */ static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return get(Collections.singletonList(key)).get(0);
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> storedValues = new ArrayList<>(Collections.nCopies(keys.size(), (byte[]) null));
		List<Integer> open = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			open.add(i);
		}
		for (byte[] layerPrefix : layerPrefixes) {
			if (open.isEmpty()) {
				break;
			}
			List<byte[]> layerKeys = new ArrayList<>(open.size());
			for (int index : open) {
				layerKeys.add(concat(layerPrefix, keys.get(index)));
			}
			List<byte[]> layerValues = store.get(layerKeys);
			List<Integer> stillOpen = new ArrayList<>();
			for (int i = 0; i < open.size(); i++) {
				if (layerValues.get(i) == null) {
					stillOpen.add(open.get(i));
				} else {
					storedValues.set(open.get(i), layerValues.get(i));
				}
			}
			open = stillOpen;
		}
		List<Integer> all = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			all.add(i);
		}
		return decode(storedValues, all);
	}

	/**
	 * Decodes the stored entries in place: tombstones become <code>null</code>, inline values lose their marker and the
	 * entries at the given indexes that are references are replaced by the referenced values.
	 */
	private List<byte[]> decode(List<byte[]> storedValues, List<Integer> indexes) throws StorageException {
		List<Integer> referenceIndexes = new ArrayList<>();
		List<byte[]> dataKeys = new ArrayList<>();
		for (int index : indexes) {
			byte[] value = storedValues.get(index);
			if (value == null) {
				continue;
			}
			if (isTombStone(value)) {
				storedValues.set(index, null);
			} else if (isActualValueOrTombStone(value)) {
				storedValues.set(index, Arrays.copyOfRange(value, 1, value.length));
			} else {
				referenceIndexes.add(index);
				dataKeys.add(dataKey(value));
			}
		}
		List<byte[]> data = store.get(dataKeys);
		for (int i = 0; i < referenceIndexes.size(); i++) {
			if (data.get(i) == null) {
				throw new StorageException("Missing data entry for a value reference");
			}
			storedValues.set(referenceIndexes.get(i), data.get(i));
		}
		return storedValues;
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		doScan(beginKey, endKey, callback, true);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		doScan(beginKey, endKey, callback, false);
	}

	/** Merges the layers for the key range and reports the visible entries in key order. */
	private void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean reportValues)
			throws StorageException {
		List<byte[]> processedKeys = new ArrayList<>();
		List<byte[]> keys = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		List<Integer> referenceIndexes = new ArrayList<>();
		for (byte[] layerPrefix : layerPrefixes) {
			CommitLayerCollectingCallback layerCallback = new CommitLayerCollectingCallback(processedKeys,
					layerPrefix.length, reportValues, keys, values, referenceIndexes);
			byte[] layerBegin = layerPrefix;
			if (beginKey != null) {
				layerBegin = concat(layerPrefix, beginKey);
			}
			byte[] layerEnd = StorageUtils.getPrefixEnd(layerPrefix);
			if (endKey != null) {
				layerEnd = concat(layerPrefix, endKey);
			}
			// values are needed even for key scans to recognize tombstones
			store.scan(layerBegin, layerEnd, layerCallback);
			processedKeys = layerCallback.getProcessedKeys();
		}

		if (reportValues) {
			List<Integer> inlineIndexes = new ArrayList<>();
			for (int i = 0; i < values.size(); i++) {
				inlineIndexes.add(i);
			}
			decode(values, inlineIndexes);
		}

		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			order.add(i);
		}
		order.sort(Comparator.comparing(keys::get, ByteArrayComparator.INSTANCE));
		for (int index : order) {
			callback.callback(keys.get(index), values.get(index));
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		throw new StorageException("A commit opened for reading may not be modified!");
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		throw new StorageException("A commit opened for reading may not be modified!");
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		throw new StorageException("A commit opened for reading may not be modified!");
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		throw new StorageException("A commit opened for reading may not be modified!");
	}

	@Override
	public Lock obtainLock(String suffix) {
		return store.obtainLock(suffix);
	}
}
