package org.solmerio.engine.index.statistics;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Scan callback that counts the visited entries and sums up the sizes of their keys and values.
 */
public class StatisticsCollectingCallback implements IKeyValueCallback {

	/** Header of the columns written by {@link #toCsvString()}, separated by semicolons. */
	public static final String CSV_HEADER = "Entries;Key Bytes;Value Bytes";

	/** Number of visited entries. */
	private long entryCount = 0;

	/** Summed size of the visited keys in bytes. */
	private long keySize = 0;

	/** Summed size of the visited values in bytes. */
	private long valueSize = 0;

	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		entryCount++;
		keySize += key.length;
		if (value != null) {
			valueSize += value.length;
		}
	}

	/** @see #keySize */
	public synchronized long getKeySize() {
		return keySize;
	}

	/** @see #valueSize */
	public synchronized long getValueSize() {
		return valueSize;
	}

	/** Returns the statistics in the columns of {@link #CSV_HEADER}. */
	public synchronized String toCsvString() {
		return entryCount + ";" + keySize + ";" + valueSize;
	}
}
