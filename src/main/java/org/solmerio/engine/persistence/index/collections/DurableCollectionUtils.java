package org.solmerio.engine.persistence.index.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Key handling shared by the durable collections, whose keys are a prefix followed by a serialized element. */
/* package */ class DurableCollectionUtils {

	/** The first two bytes of every Java serialization stream. */
	private static final byte[] SERIALIZATION_MAGIC = { (byte) 0xAC, (byte) 0xED };

	/**
	 * Returns the keys of the elements stored under the prefix. Keys of collections whose name merely starts with
	 * the same characters are skipped, as their element bytes do not start right after the prefix.
	 */
	/* package */ static List<byte[]> listElementKeys(IStore store, byte[] keyPrefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(keyPrefix, (key, value) -> {
			if (key.length >= keyPrefix.length + SERIALIZATION_MAGIC.length
					&& key[keyPrefix.length] == SERIALIZATION_MAGIC[0]
					&& key[keyPrefix.length + 1] == SERIALIZATION_MAGIC[1]) {
				synchronized (keys) {
					keys.add(key);
				}
			}
		});
		return keys;
	}

	/** Returns the serialized element of the key. */
	/* package */ static byte[] extractElementBytes(byte[] key, byte[] keyPrefix) {
		return Arrays.copyOfRange(key, keyPrefix.length, key.length);
	}
}
