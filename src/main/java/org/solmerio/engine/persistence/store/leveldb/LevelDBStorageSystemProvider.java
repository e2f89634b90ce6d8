package org.solmerio.engine.persistence.store.leveldb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * LevelDB database (native library) in the storage directory that hosts all the stores. The keys of a store are
 * prefixed with the names of its storage system and of the store, each followed by a 0 byte, so the keys of one
 * storage system and of one store lie together in key order.
 */
public class LevelDBStorageSystemProvider implements IStorageSystemProvider, IStorageInfoCapability,
		ICompactionCapability {

	/** The database. */
	private final DB db;

	/** Provider for locking by name. */
	private final ILockProvider lockProvider = new LocalLockProvider();

	/** Opens (or creates) the database in the directory with a block cache of the given size. */
	public LevelDBStorageSystemProvider(File dir, int cacheSizeMB) throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(dir);
		Options options = new Options().createIfMissing(true).cacheSize(cacheSizeMB * 1024L * 1024L);
		try {
			db = JniDBFactory.factory.open(dir, options);
		} catch (Exception e) {
			throw new StorageException("Could not open LevelDB database in " + dir.getAbsolutePath(), e);
		}
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		int storageSystemId = StorageSystemIdManager.getInstance().getOrCreateId(storageSystemName);
		byte[] systemPrefix = namePrefix(new byte[0], storageSystemName);
		return new IStorageSystem() {

			@Override
			public IStore openStore(String storeName) {
				return new LevelDBStore(db, namePrefix(systemPrefix, storeName), lockProvider,
						storageSystemName + "/" + storeName);
			}

			@Override
			public void removeStore(String storeName) throws StorageException {
				removeByPrefix(namePrefix(systemPrefix, storeName));
			}

			@Override
			public int getStorageSystemId() {
				return storageSystemId;
			}
		};
	}

	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		// The id is released first and stays released even if removing the keys fails.
		StorageSystemIdManager.getInstance().removeStorageSystem(storageSystemName);
		removeByPrefix(namePrefix(new byte[0], storageSystemName));
	}

	/** Removes all keys with the given prefix. */
	private void removeByPrefix(byte[] prefix) throws StorageException {
		LevelDBStore.removeRange(db, prefix, StorageUtils.getPrefixEnd(prefix));
	}

	/** Returns the prefix followed by the UTF-8 bytes of the name and a 0 byte. */
	private static byte[] namePrefix(byte[] prefix, String name) {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] result = Arrays.copyOf(prefix, prefix.length + nameBytes.length + 1);
		System.arraycopy(nameBytes, 0, result, prefix.length, nameBytes.length);
		return result;
	}

	@Override
	public void close() throws StorageException {
		try {
			db.close();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		if (capability == IStorageInfoCapability.class || capability == ICompactionCapability.class) {
			return Optional.of((T) this);
		}
		return Optional.empty();
	}

	@Override
	public String getStorageInfo() throws StorageException {
		try {
			return "LevelDB Storage Backend\n\n" + db.getProperty("leveldb.stats");
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void runFullCompaction() throws StorageException {
		try {
			db.compactRange(null, null);
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}
}
