/*
 * Reads database settings from a Properties object into fields, rejecting an unknown database type
 * and turning the storage directory into an absolute path, and logs the result. The nested enum
 * gives each database type a factory method that builds a storage provider from this
 * configuration's directory and cache size, plus the worker count or the collected detail settings
 * for some types. readFromProperties must run before the getters, logConfigSettings or any factory
 * are used, because the fields stay null or zero until then.
 */
package org.solmerio.engine.service.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.h2mv.H2MVStorageSystemProvider;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystemProvider;
import org.solmerio.engine.persistence.store.tsdb.TsdbStorageSystemProvider;
import org.solmerio.engine.persistence.store.xodus.XodusStorageSystemProvider;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Class containing the database configuration properties and logic.
 */
public class DatabaseConfiguration {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used when database.type is missing, so a configuration without that key selects the
	 * in-memory store.
	 */
	private static final String DEFAULT_DATABASE = EDatabaseType.MEMORY.name();
	private static final String DATABASE_KEY = "database.type";
	private static final String SHARDING_KEY = "database.sharding";
	private static final String STORAGE_DIRECTORY_KEY = "database.directory";
	private static final String DEFAULT_STORAGE_DIRECTORY = "storage";
	private static final String CACHE_SIZE_KEY = "database.cache-size";
	private static final String DEFAULT_CACHE_SIZE = "512";
	/**
	 * Keys with this prefix are kept with the prefix removed, so database.details.log-file-size-mb
	 * is stored as log-file-size-mb.
	 */
	private static final String DETAILS_PREFIX = "database.details.";

	private EDatabaseType databaseType;
	private String shardingDescription;
	private File storageDirectory;
	private int cacheSizeMB;

	/** Map of all database specific settings given in the configuration. */
	private final Map<String, String> detailSettings = new HashMap<>();

	/** Read database configuration from given properties. */
	void readFromProperties(Properties properties) throws ConfigurationException {
		String databaseTypeName = properties.getProperty(DATABASE_KEY, DEFAULT_DATABASE);
		// The name is matched ignoring case, so rocksdb and RocksDB both select ROCKSDB; the check
		// below treats a null result as an unknown name.
		this.databaseType = EnumUtils.valueOfIgnoreCase(EDatabaseType.class, databaseTypeName);

		// The message lists the enum constants in lower case, so users see the spellings they may
		// write in the properties.
		if (this.databaseType == null) {
			throw new IllegalArgumentException("Invalid database type: " + databaseTypeName
					+ ". Valid database types are "
					+ StringUtils.concat(EDatabaseType.values(), ", ").toLowerCase());
		}

		// Missing sharding yields an empty string rather than null; the value is stored as given
		// and not parsed here.
		this.shardingDescription = properties.getProperty(SHARDING_KEY, "");
		// A relative path is resolved against the working directory, so the default storage
		// becomes a storage folder under the directory the process started in.
		this.storageDirectory = new File(properties.getProperty(STORAGE_DIRECTORY_KEY, DEFAULT_STORAGE_DIRECTORY))
				.getAbsoluteFile();

		// Without the key the cache size is 512 MB; parsing the text into a number is left to
		// ServerConfiguration.
		this.cacheSizeMB = ServerConfiguration.extractIntegerParameter(properties, CACHE_SIZE_KEY, DEFAULT_CACHE_SIZE);

		// Entries are added to the existing map and never cleared, so a second call overwrites
		// matching keys but keeps older ones.
		properties.stringPropertyNames().stream()
				.filter(key -> key.startsWith(DETAILS_PREFIX))
				.forEach(key -> detailSettings
						.put(StringUtils.stripPrefix(key, DETAILS_PREFIX), properties.getProperty(key)));
	}

	/** Log the configuration parameters. */
	void logConfigSettings() {
		EDatabaseType dbType = getDatabaseType();
		LOGGER.info("Using storage: '" + dbType.getDescription() + "'");
		// The in-memory store has no files, so its directory is not logged.
		if (EDatabaseType.MEMORY != dbType) {
			LOGGER.info("Using storage directory: '" + getStorageDirectory().getAbsolutePath() + "'");
		}
		LOGGER.info("Using cache size of " + getCacheSizeMB() + "MB");
	}

	/** Returns the size of the cache used for loaded data in MB. */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}

	/** Returns the database type. */
	public EDatabaseType getDatabaseType() {
		return this.databaseType;
	}

	/** Returns the sharding description. */
	public String getShardingDescription() {
		return this.shardingDescription;
	}

	/** Returns the storage directory. */
	public File getStorageDirectory() {
		return this.storageDirectory;
	}

	/** Sets the storage directory. */
	public void setStorageDirectory(File storageDirectory) {
		// Unlike readFromProperties, this stores the file as given without making it absolute.
		this.storageDirectory = storageDirectory;
	}

	/** Enumeration of available (internal) database types. */
	public enum EDatabaseType {

		/** In-memory implementation without persistence. */
		MEMORY("In-memory implementation without persistence.", false) {
			// Ignores both the configuration and the worker count, since nothing is read from
			// disk.
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
																	  int workerCount) {
				return new InMemoryStorageSystemProvider();
			}
		},

		/** LevelDB using native libraries. */
		LEVELDB("LevelDB using native libraries.", true) {
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
																	  int workerCount) throws StorageException {
				return new LevelDBStorageSystemProvider(configuration.getStorageDirectory(),
						configuration.getCacheSizeMB());
			}
		},

		/** RocksDB using native libraries. */
		ROCKSDB("RocksDB using native libraries.", true) {
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
																	  int workerCount) throws StorageException {
				try {
					// RocksDB receives the whole detail map, so any database.details entries reach
					// it.
					return new RocksDBStorageSystemProvider(configuration.getStorageDirectory(),
							configuration.getCacheSizeMB(), configuration.detailSettings);
				} catch (UnsatisfiedLinkError e) {
					// An UnsatisfiedLinkError means the native library could not be loaded; it is
					// logged, printed to standard error and rethrown as an unchecked exception
					// because it is not a StorageException.
					String errorMessage = SystemUtils.getUnsatisfiedLinkageErrorMessage("RocksDB");
					LOGGER.error(errorMessage, e);
					System.err.println(errorMessage);
					throw new RuntimeException(errorMessage, e);
				}

			}
		},

		/** H2's MVStore. */
		H2MV("H2's MVStore.", true) {
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration, int workerCount) throws StorageException {
				// H2MV is the only type that uses the worker count.
				return new H2MVStorageSystemProvider(configuration.getStorageDirectory(),
						configuration.getCacheSizeMB(), workerCount);
			}
		},

		TSDB("Melnevo Native DB.", true) {
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
																	  int workerCount) throws StorageException {
				return new TsdbStorageSystemProvider(configuration.getStorageDirectory(),
						configuration.getCacheSizeMB());
			}
		},


		/**
		 * Xodus in-process pure java database
		 */
		XODUS("Xodus in-process pure java database", true) {
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
																	  int workerCount) throws StorageException {
				// log-file-size-mb defaults to 64 when absent; a non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				return new XodusStorageSystemProvider(configuration.getStorageDirectory(),
						configuration.getCacheSizeMB(),
						Integer.parseInt(configuration.detailSettings.getOrDefault("log-file-size-mb", Integer.toString(64))));
			}
		};

		private final String description;
		/**
		 * False only for MEMORY; every other constant passes true.
		 */
		private final boolean localDiskBased;

		/** Constructor. */
		EDatabaseType(String description, boolean localDiskBased) {
			this.description = description;
			this.localDiskBased = localDiskBased;
		}

		/** Returns the description as an English sentence. */
		public String getDescription() {
			return description;
		}

		/** Returns whether storage is disk based or not. */
		public boolean isLocalDiskBased() {
			return this.localDiskBased;
		}

		/** Create the storage system provider for the database. */
		public abstract IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
																		   int workerCount) throws StorageException;
	}
}
