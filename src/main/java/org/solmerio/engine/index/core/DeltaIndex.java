/*
 * Stores KeyDelta objects in the global store, keyed by long delta IDs turned into byte arrays and
 * valued by StorageUtils serialization. getDeltasForIds reads all requested IDs in one batched
 * store.get and deserializes each returned value; putDeltas turns ID/delta pairs into byte pairs
 * and writes them in one store.put; removeDeltas removes all given keys in one call. Every method
 * must encode IDs with the same longToByteArray conversion, or reads and removals would miss the
 * keys that putDeltas wrote.
 */
package org.solmerio.engine.index.core;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Index mapping delta table IDs to their corresponding deltas. **/
@Index(name = DeltaIndex.INDEX_NAME, valueClasses = { KeyDelta.class }, options = { EStorageOption.COMPRESSED })
public class DeltaIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "delta";

	/** Constructor */
	public DeltaIndex(IStore store) {
		super(store);
	}

	/** Queries the store for the given ids. */
	public List<KeyDelta> getDeltasForIds(List<Long> deltaIds) throws StorageException {
		// All IDs are converted up front so a single store call fetches every value.
		List<byte[]> values = store.get(CollectionUtils.map(deltaIds, ByteArrayUtils::longToByteArray));
		// Each stored byte array is turned back into a KeyDelta.
		return CollectionUtils.mapWithException(values, v -> StorageUtils.deserialize(v));
	}

	/** Writes the given deltas */
	public void putDeltas(PairList<Long, KeyDelta> deltasToWrite) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		// Keys and values are converted at the same index i, so each ID stays paired with its own
		// delta.
		for (int i = 0; i < deltasToWrite.size(); i++) {
			keysValues.add(ByteArrayUtils.longToByteArray(deltasToWrite.getFirst(i)),
					StorageUtils.serialize(deltasToWrite.getSecond(i)));
		}
		// The whole batch goes to the store in one write.
		store.put(keysValues);
	}

	/** Removes the delta with the given IDs */
	public void removeDeltas(List<Long> deltaIdsToRemove) throws StorageException {
		store.remove(CollectionUtils.map(deltaIdsToRemove, ByteArrayUtils::longToByteArray));
	}

}
