package org.solmerio.engine.persistence.store.tsdb.value;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.node.CompositeKey;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Interface for the TSDB value store.
 * The main benefit of this interface is that we can create mocks to verify how the value store was used.
 */
public interface ITsdbValueStore {

	/**
	 * Resolves a value reference to the actual byte array it references.
	 * Unlike the {@link #resolveValueReferences(List)} method this can handle <code>null</code> as a value reference,
	 * returning
	 * <code>null</code> in that case.
	 * Otherwise, you need a non-null value reference to resolve to avoid unnecessary checks at the usages sites.
	 */
	default byte[] resolveValueReference(ByteArraySlice valueReference) throws StorageException {
		// Null is handled here because the list-based method must never receive null references.
		// List.of would also reject a null element with an exception.
		if (valueReference == null) {
			return null;
		}

		// A one-element list yields a one-element result, so index 0 is the value for this
		// reference. Implementations only need the batch method, and this path adds the cost of a
		// list per call.
		return resolveValueReferences(List.of(valueReference)).get(0);
	}

	/**
	 * Resolves a list of value references to the actual byte arrays they reference.
	 * This is more efficient than calling {@link #resolveValueReference(ByteArraySlice)} for each reference, as it
	 * allows the value store to batch the lookups when possible.
	 * Of course, this method does not have a benefit if called with just one value reference.
	 * If you want to use it anyways, {@link #resolveValueReference(ByteArraySlice)} can be used instead.
	 * <p>
	 * <emph>NOTE</emph>: The value references must not be <b>null</b>!
	 */
	List<byte[]> resolveValueReferences(List<ByteArraySlice> valueReferences) throws StorageException;

	/**
	 * Persists a list of serialized and unique values and returns references needed to retrieve the values again.
	 *
	 * @return a list of references to the values, in the same order as the input list.
	 */
	PairList<ByteArraySlice, ByteArraySlice> persistValuesAndReturnReferences(long batchApproximateSize,
			PairList<ByteArraySlice, byte[]> valuesToPersist) throws StorageException;

	/**
	 * Collects a value id we know can be freed at the given key at the given timestamp.
	 * <p>
	 * <em>NOTE:</em> Don't free them directly, but collect them in the given list and pass them to
	 * {@link #removeValueReferences(List)} for performance reasons. This allows the underlying value store to decide how
	 * to
	 * handle the removals and possible synchronization.
	 */
	void collectValueIdToBeFreed(CompositeKey key, ByteArraySlice valueId, long timestamp, List<byte[]> valueIds);

	/** Removes all given value references that are no longer used. */
	void removeValueReferences(List<byte[]> valueIds) throws StorageException;
}
