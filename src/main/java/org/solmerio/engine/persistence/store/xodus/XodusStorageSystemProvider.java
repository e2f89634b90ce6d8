package org.solmerio.engine.persistence.store.xodus;

import java.io.File;
import java.util.List;
import java.util.Optional;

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
import org.solmerio.lib.commons.collections.CollectionUtils;

import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;

/**
 * Xodus environment (pure Java) in the storage directory that hosts all the stores. Each store is a Xodus store named
 * "system/store".
 */
public class XodusStorageSystemProvider implements IStorageSystemProvider, IStorageInfoCapability,
		ICompactionCapability {

	/** The environment. */
	private final Environment environment;

	/** Provider for locking by name. */
	private final ILockProvider lockProvider = new LocalLockProvider();

	/**
	 * Opens (or creates) the environment in the directory, with a log cache of the given size and log files of the
	 * given size.
	 */
	public XodusStorageSystemProvider(File dir, int cacheSizeMB, int logFileSizeMB) throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(dir);
		// The log file size is given in KB.
		EnvironmentConfig config = new EnvironmentConfig().setLogFileSize(logFileSizeMB * 1024L)
				.setMemoryUsage(cacheSizeMB * 1024L * 1024L);
		try {
			environment = Environments.newInstance(dir, config);
		} catch (Exception e) {
			throw new StorageException("Could not open Xodus environment in " + dir.getAbsolutePath(), e);
		}
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		int storageSystemId = StorageSystemIdManager.getInstance().getOrCreateId(storageSystemName);
		return new IStorageSystem() {

			@Override
			public IStore openStore(String storeName) throws StorageException {
				// Store names follow the pattern "system/store"; removeStorageSystem depends on this prefix.
				String name = storageSystemName + "/" + storeName;
				try {
					Store store = environment.computeInTransaction(
							txn -> environment.openStore(name, StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING, txn));
					return new XodusStore(environment, store, lockProvider, name);
				} catch (Exception e) {
					throw new StorageException(e);
				}
			}

			@Override
			public void removeStore(String storeName) throws StorageException {
				String name = storageSystemName + "/" + storeName;
				try {
					environment.executeInTransaction(txn -> {
						if (environment.storeExists(name, txn)) {
							environment.removeStore(name, txn);
						}
					});
				} catch (Exception e) {
					throw new StorageException(e);
				}
			}

			@Override
			public int getStorageSystemId() {
				return storageSystemId;
			}
		};
	}

	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		// The id is released first and stays released even if removing the stores fails.
		StorageSystemIdManager.getInstance().removeStorageSystem(storageSystemName);
		// The trailing slash keeps a system named "a" from removing stores of a system named "ab".
		String storePrefix = storageSystemName + "/";
		try {
			environment.executeInTransaction(txn -> {
				for (String name : environment.getAllStoreNames(txn)) {
					if (name.startsWith(storePrefix)) {
						environment.removeStore(name, txn);
					}
				}
			});
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void close() throws StorageException {
		try {
			environment.close();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		if (capability == RemovalCostCapability.class) {
			return Optional.of((T) new RemovalCostCapability(true, true));
		}
		if (capability == IStorageInfoCapability.class || capability == ICompactionCapability.class) {
			return Optional.of((T) this);
		}
		return Optional.empty();
	}

	@Override
	public String getStorageInfo() throws StorageException {
		StringBuilder builder = new StringBuilder("Xodus Storage Backend\n\n");
		try {
			environment.executeInReadonlyTransaction(txn -> {
				List<String> storeNames = CollectionUtils.sort(environment.getAllStoreNames(txn));
				builder.append("Currently has " + storeNames.size() + " stores:\n");
				long overallSize = 0;
				for (String storeName : storeNames) {
					long size = environment.openStore(storeName, StoreConfig.USE_EXISTING, txn).count(txn);
					overallSize += size;
					builder.append(storeName + ": " + size + " entries\n");
				}
				builder.append("Overall " + overallSize + " entries");
			});
		} catch (Exception e) {
			throw new StorageException(e);
		}
		return builder.toString();
	}

	/** Starts the cleaning of the log files, which the environment otherwise runs in the background. */
	@Override
	public void runFullCompaction() throws StorageException {
		try {
			environment.gc();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}
}
