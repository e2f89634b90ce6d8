package org.solmerio.engine.index.migration;

import java.util.Arrays;
import java.util.Iterator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A decorator for a {@link IStore} which wraps an {@link IPointwiseStorageMigrator} and migrates all entries that are
 * written to the store.
 */
public class PointwiseMigratingStore extends DelegatingStore {

	/** The pointwise migrator used to transform the store entries during writes. */
	private final IPointwiseStorageMigrator pointWiseMigrator;

	/** Constructor. */
	public PointwiseMigratingStore(IStore store, IPointwiseStorageMigrator pointWiseMigrator) {
		super(store);
		this.pointWiseMigrator = pointWiseMigrator;
	}

	/**
	 * Migrate the given key-value pair.
	 *
	 * @return The migrated key-value pairs. May be <code>null</code> if the pointwise migrator decided to
	 *         discard the stored value.
	 */
	private PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		return pointWiseMigrator.migrate(key, value);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// A null result means the migrator discards the entry, so nothing is written. Otherwise
		// one input entry may turn into zero, one or several entries, each written separately.
		PairList<byte[], byte[]> keysValues = migrate(key, value);
		if (keysValues == null) {
			return;
		}
		Iterator<Pair<byte[], byte[]>> iterator = keysValues.iterator();

		while(iterator.hasNext()) {
			Pair<byte[], byte[]> newKeyValue = iterator.next();
			super.put(newKeyValue.getFirst(), newKeyValue.getSecond());
		}

	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> newKeysValues = new PairList<>();

		for(int i = 0; i < keysValues.size(); ++i) {
			PairList<byte[], byte[]> migratedKeysValues;
			try {
				migratedKeysValues = migrate(keysValues.getFirst(i), keysValues.getSecond(i));
			} catch (StorageException e) {
				// The wrapped exception names the position in the batch and the raw key and value
				// bytes, so the failing entry can be identified.
				throw new StorageException("Error migrating value with index " + i + ", entry: " + Arrays.toString(keysValues.getFirst(i)) + " -> " + Arrays.toString(keysValues.getSecond(i)), e);
			}

			if (migratedKeysValues != null) {
				newKeysValues.addAll(migratedKeysValues);
			}
		}

		// The whole batch is migrated before anything is written. A migration failure therefore
		// throws before this method writes any part of the batch.
		super.put(newKeysValues);
	}
}
