package org.solmerio.engine.persistence.store.branched;

import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Callback that collects the entries of a commit layer.
 * 
 * <p>
 * This callback is initiated with a list of keys that have already been processed and processes all keys in ascending
 * ordering. Keys that have already been processed are skipped. Tombstone-values are recorded as processed but are not
 * collected. All other key-value-pairs are collected in lists.
 * </p>
 */
final class CommitLayerCollectingCallback implements IKeyValueCallback {

	/**
	 * How to compare byte arrays.
	 */
	private static final Comparator<byte[]> BYTE_ARRAY_COMPARATOR = UnsignedBytes.lexicographicalComparator();

	/**
	 * The keys that have already been encountered.
	 */
	private final List<byte[]> originalProcessedKeys;
	/**
	 * The offset of the original key where the actual key of the {@link BranchCommitReadingStore} starts.
	 */
	private final int keyStartOffset;
	/**
	 * The index of the next key from {@link #originalProcessedKeys} that will be written to {@link #newProcessedKeys}.
	 */
	private int processedKeysIndex = 0;
	/**
	 * The newly created list of keys that have already been processed.
	 */
	private final List<byte[]> newProcessedKeys = new ArrayList<>();
	/**
	 * If <code>true</code> the values for the keys will be collected as well. If <code>false</code> <code>null</code>
	 * is collected instead of each value.
	 */
	private final boolean preserveValue;
	/**
	 * The list where all collected keys are added.
	 */
	private final List<byte[]> keys;
	/**
	 * The list of values that correspond to the {@link #keys key-list}.
	 */
	private final List<byte[]> values;
	/**
	 * The indices of the {@link #values} that are not actual values and therefore need deduplication.
	 */
	private final List<Integer> valueIndexesThatNeedDeduplication;

	/**
	 * @param processedKeys
	 *            the complete set of already processed keys.
	 */
	CommitLayerCollectingCallback(List<byte[]> processedKeys, int keyStartOffset, boolean preserveValue,
			List<byte[]> keys, List<byte[]> values, List<Integer> valueIndexesThatNeedDeduplication) {
		this.originalProcessedKeys = processedKeys;
		this.keyStartOffset = keyStartOffset;
		this.preserveValue = preserveValue;
		this.keys = keys;
		this.values = values;
		this.valueIndexesThatNeedDeduplication = valueIndexesThatNeedDeduplication;
	}

	/**
	 * Returns the list of keys that have already been processed.
	 * 
	 * <p>
	 * <b>Note:</b> This method <b>must not</b> be called before the entire lower layer has been iterated.
	 * </p>
	 */
	List<byte[]> getProcessedKeys() {
		// append the remaining original keys that were not reached by the callback
		while (this.processedKeysIndex < this.originalProcessedKeys.size()) {
			// This and the loop in callback both rely on callbacks arriving in ascending unsigned
			// byte order. Merging the original keys in order keeps the result sorted.
			this.newProcessedKeys.add(this.originalProcessedKeys.get(this.processedKeysIndex++));
		}

		return this.newProcessedKeys;
	}

	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		// Drops the first keyStartOffset bytes so keys are compared and stored in the same form as
		// the processed keys; with offset 4, a 10-byte key becomes 6 bytes.
		key = Arrays.copyOfRange(key, this.keyStartOffset, key.length);

		// add all keys between the last processed key and the current key
		while ((this.processedKeysIndex < this.originalProcessedKeys.size())
				&& (BYTE_ARRAY_COMPARATOR.compare(this.originalProcessedKeys.get(this.processedKeysIndex),
						key) < 0)) {
			this.newProcessedKeys.add(this.originalProcessedKeys.get(this.processedKeysIndex++));
		}

		// A key already processed was decided by a newer layer, so it is neither recorded again
		// nor collected. The matching original key is appended by the next call's loop or by
		// getProcessedKeys, so it appears once.
		if ((this.processedKeysIndex < this.originalProcessedKeys.size()) && (BYTE_ARRAY_COMPARATOR
				.compare(this.originalProcessedKeys.get(this.processedKeysIndex), key) == 0)) {
			return;
		}

		// Recorded before the tombstone check so that a deleted key also hides the same key in
		// lower layers.
		this.newProcessedKeys.add(key);

		if (BranchCommitReadingStore.isTombStone(value)) {
			return;
		}

		this.keys.add(key);

		if (!this.preserveValue) {
			this.values.add(null);
		} else {
			this.values.add(value);
			if (!BranchCommitReadingStore.isActualValueOrTombStone(value)) {
				// Index of the value just added; with values [a, b], this is 1.
				this.valueIndexesThatNeedDeduplication.add(this.values.size() - 1);
			}
		}
	}
}
