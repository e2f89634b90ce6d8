package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A global index (key &rarr; {@code byte[]} mapping) providing the ability to create
 * <em>virtual stores</em> (storing arbitrary additional ({@code byte[]} &rarr; {@code byte[]}) data) with restrictions
 * on which operations can be performed on them. Failing to adhere to these restrictions (like writing to a store opened
 * for reading or performing a prefix scan on it) will lead to exceptions.
 *
 * In a virtual store only operations with a {@code byte[]} key can be performed.
 *
 * In particular, two types of virtual stores can be created:
 * <ul>
 * <li>virtual stores for reading ({@link #openVirtualStoreForReading(List)}) based on a list of IDs. These stores may
 * only be used for reading, cannot be scanned, and must not contain invalid data (i.e. for the given ID no data was
 * written).</li>
 * <li>virtual stores for writing ({@link #openVirtualStoreForWriting(long)}) based on an ID. These stores may only be
 * used for writing.</li>
 * </ul>
 * A given ID (as long) can therefore be used either for reading or for writing.
 */
@Index(name = VirtualStoreIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED }, valueClasses = byte[].class)
public class VirtualStoreIndex extends IndexBase implements IGlobalIndex {
	/** Name of this index. */
	public static final String INDEX_NAME = "virtual-stores";

	/** Constructor. */
	public VirtualStoreIndex(IStore store) {
		super(store);
	}

	/**
	 * Opens a virtual store for reading only values for which data was written for all the passed IDs.
	 */
	public IStore openVirtualStoreForReading(List<Long> ids) {
		return new VirtualReadingStore(ids);
	}

	/**
	 * Opens a virtual store for writing only for the given ID.
	 */
	public IStore openVirtualStoreForWriting(long id) {
		return new VirtualWritingStore(id);
	}

	/**
	 * Discards all data for the given virtual stores.
	 */
	public void discardVirtualStores(Collection<Long> ids) throws StorageException {
		for (long id : ids) {
			// Every key written for this ID starts with the ID bytes (see prependId), so this
			// removes that virtual store entirely.
			store.removeByPrefix(ByteArrayUtils.longToByteArray(id));
		}
	}

	/**
	 * Implementation of an {@link IStore} that only allows reading from a set of virtual stores based on their ids. Any
	 * attempt to write to the store (or perform a prefix scan) will result in an exception.
	 */
	private class VirtualReadingStore extends VirtualStoreBase {

		/** The IDs of the different virtual stores to be used for reading their union. */
		private final List<Long> ids;

		/** Constructor. */
		private VirtualReadingStore(List<Long> ids) {
			// The list must not be empty, or get(0) throws. Locks use the first ID, so for example
			// IDs [7, 9] lock under "7-", the same prefix as a writer for ID 7.
			super(ids.get(0) + "-");
			this.ids = ids;
		}

		@Override
		public byte[] get(byte[] key) throws StorageException {
			// One lookup per ID. The first non-null value in list order wins, so earlier IDs take
			// precedence when several stores hold the key.
			List<byte[]> values = VirtualStoreIndex.this.store.get(CollectionUtils.map(ids, id -> prependId(id, key)));
			return values.stream().filter(Objects::nonNull).findFirst().orElseThrow(
					() -> new StorageException("May not read non-existing values from a virtual index!"));
		}

		@Override
		public List<byte[]> get(List<byte[]> keys) throws StorageException {
			// Keys are expanded key-major: the value for key i under ID j sits at i * ids.size() +
			// j. For example, 2 keys and 3 IDs give 6 lookups, and key 1 with ID 2 is at index 5.
			List<byte[]> expandedKeys = new ArrayList<>();
			for (byte[] key : keys) {
				for (long id : ids) {
					expandedKeys.add(prependId(id, key));
				}
			}

			List<byte[]> expandedValues = VirtualStoreIndex.this.store.get(expandedKeys);

			List<byte[]> result = new ArrayList<>(keys.size());
			for (int i = 0; i < keys.size(); i++) {
				byte[] value = null;
				// Stops at the first non-null value, giving the same precedence as the single-key
				// get.
				for (int j = 0; j < ids.size() && value == null; j++) {
					value = expandedValues.get(i * ids.size() + j);
				}
				// Unlike a usual store, a key absent from all IDs throws instead of yielding null.
				if (value == null) {
					throw new StorageException("May not read non-existing values from a virtual index!");
				}
				result.add(value);
			}

			return result;
		}

		public void put(byte[] key, byte[] value) throws StorageException {
			throw new StorageException("May not write data into a virtual store opened for reading!");
		}

		public void remove(byte[] key) throws StorageException {
			throw new StorageException("May not write data into a virtual store opened for reading!");
		}
	}

	/**
	 * Implementation of {@link IStore} that only allows writing data for a given ID and prepends the ID to all data
	 * written or removed. Any attempt to read the virtual store (or perform a prefix scan) will result in an exception.
	 *
	 * Locking is supported (using the same mechanism as the outer store).
	 */
	private class VirtualWritingStore extends VirtualStoreBase {

		/** The ID of the virtual store. */
		private final long id;

		/** Constructor. */
		private VirtualWritingStore(long id) {
			// A lock prefix of the form "ID-", e.g. "42-" for ID 42, separates the locks of
			// different IDs.
			super(id + "-");
			this.id = id;
		}

		@Override
		public byte[] get(byte[] key) throws StorageException {
			throw new StorageException("May not read data from a virtual index opened for writing!");
		}

		public void put(byte[] key, byte[] value) throws StorageException {
			VirtualStoreIndex.this.store.put(prependId(id, key), value);
		}

		public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			// Only the keys gain the ID prefix. Values are stored unchanged.
			VirtualStoreIndex.this.store.put(keysValues.mapFirst(key -> prependId(id, key)));
		}

		public void remove(byte[] key) throws StorageException {
			VirtualStoreIndex.this.store.remove(prependId(id, key));
		}

		public void remove(List<byte[]> keys) throws StorageException {
			VirtualStoreIndex.this.store.remove(CollectionUtils.map(keys, key -> prependId(id, key)));
		}

		/**
		 * Whole virtual stores are discarded only through discardVirtualStores.
		 */
		public void removeByPrefix(byte[] prefix) throws StorageException {
			throw new StorageException("May not remove by prefix from a virtual index opened for writing!");
		}
	}

	/**
	 * Base class for implementing the two different types of virtual stores. Common functionality and restrictions are
	 * handled here.
	 */
	private abstract class VirtualStoreBase extends StoreBase {
		/** Prefix used for locking (see {@link #obtainLock(String)}). */
		private final String lockPrefix;

		/** Constructor. */
		protected VirtualStoreBase(String lockPrefix) {
			this.lockPrefix = lockPrefix;
		}

		/** Prepends the given ID to the specified key. */
		protected static byte[] prependId(long id, byte[] key) {
			// The key becomes the ID bytes followed by the original key bytes.
			// discardVirtualStores relies on this layout.
			return ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(id), key);
		}

		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			throw new StorageException("May not perform scanning in a virtual index!");
		}

		public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			throw new StorageException("May not perform scanning in a virtual index!");
		}

		@Override
		public Lock obtainLock(String suffix) {
			// Locks live in the outer store, so a virtual lock contends with an outer lock of the
			// same full name.
			return VirtualStoreIndex.this.store.obtainLock(lockPrefix + suffix);
		}
	}
}
