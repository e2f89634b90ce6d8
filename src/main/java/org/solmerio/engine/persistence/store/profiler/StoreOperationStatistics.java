package org.solmerio.engine.persistence.store.profiler;

import java.io.Serializable;

/** Counts and sizes of the operations of one kind on one store (see {@link DetailedStorageProfiler}). */
public class StoreOperationStatistics implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Number of operations. */
	private long numberOfOperations;

	/** Overall duration of the operations in nanoseconds. */
	private long operationDurationNanos;

	/** Number of keys handled by the operations. */
	private long keysInOperation;

	/** Number of key bytes read. */
	private long keyBytesRead;

	/** Number of value bytes read. */
	private long valueBytesRead;

	/** Adds one operation. */
	/* package */ synchronized void addOperation(long durationNanos, long keys, long keyBytes, long valueBytes) {
		numberOfOperations++;
		operationDurationNanos += durationNanos;
		keysInOperation += keys;
		keyBytesRead += keyBytes;
		valueBytesRead += valueBytes;
	}

	/** Returns the number of operations. */
	public synchronized long getNumberOfOperations() {
		return numberOfOperations;
	}

	/** Returns the overall duration of the operations in milliseconds. */
	public synchronized long getOperationDurationMs() {
		return operationDurationNanos / 1_000_000;
	}

	/** Returns the number of keys handled by the operations. */
	public synchronized long getKeysInOperation() {
		return keysInOperation;
	}

	/** Returns the number of key bytes read. */
	public synchronized long getKeyBytesRead() {
		return keyBytesRead;
	}

	/** Returns the number of value bytes read. */
	public synchronized long getValueBytesRead() {
		return valueBytesRead;
	}
}
