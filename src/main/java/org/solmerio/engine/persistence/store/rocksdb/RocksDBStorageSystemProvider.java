package org.solmerio.engine.persistence.store.rocksdb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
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
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * RocksDB database (native library) in the storage directory that hosts all the stores. The keys of a store are
 * prefixed with the names of its storage system and of the store, each followed by a 0 byte, so stores and storage
 * systems are removed as one key range.
 */
public class RocksDBStorageSystemProvider implements IStorageSystemProvider, IStorageInfoCapability,
		ICompactionCapability {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The option that sets the table format, which brings its own block cache. */
	private static final String TABLE_FACTORY_OPTION = "block_based_table_factory";

	/** The block cache. */
	private final LRUCache cache;

	/** The options the database was opened with. */
	private final Options options;

	/** The database. */
	private final RocksDB db;

	/** Provider for locking by name. */
	private final ILockProvider lockProvider = new LocalLockProvider();

	/**
	 * Opens (or creates) the database in the directory with a block cache of the given size. Each detail setting whose
	 * key RocksDB knows as a database or column family option (e.g. "max_open_files" or "write_buffer_size") is
	 * applied; others are logged and ignored.
	 */
	public RocksDBStorageSystemProvider(File dir, int cacheSizeMB, Map<String, String> detailSettings)
			throws StorageException {
		// Fails with UnsatisfiedLinkError if the native library cannot be loaded.
		RocksDB.loadLibrary();
		StorageSystemBase.ensureStorageDirectoryExists(dir);

		Properties dbProperties = new Properties();
		Properties columnFamilyProperties = new Properties();
		detailSettings.forEach((key, value) -> sortSetting(key, value, dbProperties, columnFamilyProperties));

		cache = new LRUCache(cacheSizeMB * 1024L * 1024L);
		Options openOptions = null;
		try (DBOptions dbOptions = createDBOptions(dbProperties);
				ColumnFamilyOptions columnFamilyOptions = createColumnFamilyOptions(columnFamilyProperties)) {
			if (!columnFamilyProperties.containsKey(TABLE_FACTORY_OPTION)) {
				columnFamilyOptions.setTableFormatConfig(new BlockBasedTableConfig().setBlockCache(cache));
			}
			openOptions = new Options(dbOptions, columnFamilyOptions).setCreateIfMissing(true);
			db = RocksDB.open(openOptions, dir.getAbsolutePath());
		} catch (Exception e) {
			if (openOptions != null) {
				openOptions.close();
			}
			cache.close();
			throw new StorageException("Could not open RocksDB database in " + dir.getAbsolutePath(), e);
		}
		options = openOptions;
	}

	/** Adds the setting to the database or column family properties, depending on which options accept it. */
	private static void sortSetting(String key, String value, Properties dbProperties,
			Properties columnFamilyProperties) {
		Properties setting = new Properties();
		setting.setProperty(key, value);
		try (DBOptions dbOptions = DBOptions.getDBOptionsFromProps(setting);
				ColumnFamilyOptions columnFamilyOptions = ColumnFamilyOptions
						.getColumnFamilyOptionsFromProps(setting)) {
			if (dbOptions != null) {
				dbProperties.setProperty(key, value);
			} else if (columnFamilyOptions != null) {
				columnFamilyProperties.setProperty(key, value);
			} else {
				LOGGER.warn("Ignoring database setting '" + key + "=" + value + "': no RocksDB option accepts it");
			}
		}
	}

	/** Returns the database options with the given properties applied. */
	private static DBOptions createDBOptions(Properties properties) {
		if (properties.isEmpty()) {
			return new DBOptions();
		}
		return DBOptions.getDBOptionsFromProps(properties);
	}

	/** Returns the column family options with the given properties applied. */
	private static ColumnFamilyOptions createColumnFamilyOptions(Properties properties) {
		if (properties.isEmpty()) {
			return new ColumnFamilyOptions();
		}
		return ColumnFamilyOptions.getColumnFamilyOptionsFromProps(properties);
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		int storageSystemId = StorageSystemIdManager.getInstance().getOrCreateId(storageSystemName);
		byte[] systemPrefix = namePrefix(new byte[0], storageSystemName);
		return new IStorageSystem() {

			@Override
			public IStore openStore(String storeName) {
				return new RocksDBStore(db, namePrefix(systemPrefix, storeName), lockProvider,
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
		try {
			db.deleteRange(prefix, StorageUtils.getPrefixEnd(prefix));
		} catch (Exception e) {
			throw new StorageException(e);
		}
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
			db.closeE();
		} catch (Exception e) {
			throw new StorageException(e);
		} finally {
			options.close();
			cache.close();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		if (capability == RemovalCostCapability.class) {
			// Stores and storage systems are removed as one range deletion.
			return Optional.of((T) new RemovalCostCapability(true, true));
		}
		if (capability == IStorageInfoCapability.class || capability == ICompactionCapability.class) {
			return Optional.of((T) this);
		}
		return Optional.empty();
	}

	@Override
	public String getStorageInfo() throws StorageException {
		try {
			return "RocksDB Storage Backend\n\n" + db.getProperty("rocksdb.stats");
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void runFullCompaction() throws StorageException {
		try {
			db.compactRange();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}
}
