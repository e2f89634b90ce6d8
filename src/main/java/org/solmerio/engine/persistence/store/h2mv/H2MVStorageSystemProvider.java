/*
 * Opens one H2 MVStore file in a given directory and serves every storage system and store from
 * it. A store is an MVMap named after its storage system and store joined by a slash, so a storage
 * system is the set of maps sharing that name prefix. The constructor configures the cache,
 * compression and space reuse, then starts a daemon thread that compacts the file in time-bounded
 * runs with pauses between them. close stops that thread before closing the file. All stores get
 * locks from one shared local lock provider, and the provider also acts as its own info and
 * compaction capability.
 */
package org.solmerio.engine.persistence.store.h2mv;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

/**
 * Shared H2MVStore file that hosts all the stores.
 */
public class H2MVStorageSystemProvider
		implements IStorageSystemProvider, Thread.UncaughtExceptionHandler,
		IStorageInfoCapability, ICompactionCapability {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Flag whether to disable compression of newly written chunks. See
	 * {@link MVStore.Builder#compress()}
	 */
	private static final boolean DISABLE_COMPRESSION = Boolean
			.getBoolean("com.melnevo.h2mv.disable-compression");

	/**
	 * The maximum time that a single background compaction run is allowed to
	 * take.
	 */
	private static final Duration MAX_COMPACTION_TIME = Duration
			.ofSeconds(Integer.getInteger(
					"com.melnevo.h2mv.max-compaction-time-seconds", 30));

	/**
	 * The time that the background compaction thread waits between its compaction runs.
	 */
	private static final Duration COMPACTION_PAUSE_TIME = Duration
			.ofSeconds(Integer.getInteger(
					"com.melnevo.h2mv.max-compaction-pause-seconds", 300));

	/**
	 * Instance of h2mv store.
	 */
	private final MVStore mvStore;

	/**
	 * Provider for locking by name.
	 */
	private final ILockProvider lockProvider = new LocalLockProvider();

	/** Background compaction thread. */
	private final BackgroundCompactionThread backgroundCompactionThread = new BackgroundCompactionThread();

	public H2MVStorageSystemProvider(File dir, int cacheSizeMB, int workerCount)
			throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(dir);

		String databasePath = new File(dir, "melnevo.mvstore")
				.getAbsolutePath();
		MVStore.Builder builder = new MVStore.Builder()
				.backgroundExceptionHandler(this).fileName(databasePath);

		// The cache concurrency is at least 16 and otherwise twice the worker count: 4 workers
		// give 16, and 12 workers give 24.
		builder.cacheSize(cacheSizeMB).cacheConcurrency(
				Math.max(16, 2 * workerCount));

		// Reduce the auto-commit buffer to 2 MB
		builder.autoCommitBufferSize(2 * 1024);

		// Compression stays on unless the system property above is set to true.
		if (!DISABLE_COMPRESSION) {
			builder.compress();
		}

		mvStore = builder.open();
		// Keeping no old versions lets space held by superseded chunks be reused right away, which
		// pairs with setReuseSpace.
		mvStore.setVersionsToKeep(0);
		mvStore.setReuseSpace(true);
		// The thread starts last, so it only ever compacts a fully opened store.
		backgroundCompactionThread.start();
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		// The id is looked up once per call and captured by the returned object, so later calls to
		// getStorageSystemId do not consult the manager.
		int storagSystemId = StorageSystemIdManager.getInstance()
				.getOrCreateId(storageSystemName);
		return new IStorageSystem() {

			@Override
			public IStore openStore(String storeName) throws StorageException {
				try {
					// For system "proj" and store "idx" the map is "proj/idx", and removeStore and
					// removeStorageSystem build the same names.
					String tableName = storageSystemName + "/" + storeName;
					// openMap creates the map if it is absent, and the byte array data types
					// decide the key order that the scans in H2MVStore rely on.
					MVMap<byte[], byte[]> map = mvStore.openMap(tableName,
							new MVMap.Builder<byte[], byte[]>()
									.keyType(ByteArrayDataType.INSTANCE)
									.valueType(ByteArrayDataType.INSTANCE));
					return new H2MVStore(map, lockProvider, tableName);
				} catch (Exception e) {
					throw new StorageException(e);
				}
			}

			@Override
			public void removeStore(String storeName) throws StorageException {
				try {
					mvStore.removeMap(storageSystemName + "/" + storeName);
					// The commit makes the removal durable immediately instead of waiting for an
					// auto-commit.
					mvStore.commit();
				} catch (Exception e) {
					throw new StorageException(e);
				}
			}

			@Override
			public int getStorageSystemId() {
				return storagSystemId;
			}
		};
	}

	@Override
	public void removeStorageSystem(String storageSystemName)
			throws StorageException {
		// The id is dropped before the maps are removed, so it is gone even if the removal below
		// fails.
		StorageSystemIdManager.getInstance().removeStorageSystem(storageSystemName);
		try {
			String mapPrefix = storageSystemName + "/";
			// The prefix includes the slash, so removing "proj" deletes "proj/idx" but leaves
			// "project/idx" alone.
			for (String mapName : mvStore.getMapNames()) {
				if (mapName.startsWith(mapPrefix)) {
					mvStore.removeMap(mapName);
				}
			}
			mvStore.commit();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void close() throws StorageException {
		try {
			// The thread is stopped first so no compaction run touches the store after it is
			// closed.
			backgroundCompactionThread.stopCompactionThread();
			mvStore.close();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(
			Class<T> capability) {
		if (capability == RemovalCostCapability.class) {
			return Optional
					.of((T) new RemovalCostCapability(true, true));
		}
		// Both capabilities are answered with this instance, since the provider implements them
		// itself.
		if (capability == IStorageInfoCapability.class
				|| capability == ICompactionCapability.class) {
			return Optional.of((T) this);
		}
		return Optional.empty();

	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		LOGGER.error("Had exception in database background thread " + thread
				.getName() + ": " + e.getMessage(), e);
	}

	@Override
	public String getStorageInfo() throws StorageException {
		StringBuilder builder = new StringBuilder("H2MV Storage Backend\n\n");
		try {
			// Every map is reopened by name and its entry count is added to the total. For
			// example, maps of 3 and 5 entries give an overall total of 8.
			List<String> mapNames = CollectionUtils.sort(mvStore.getMapNames());
			builder.append("Currently has " + mapNames.size() + " maps:\n");
			long overallSize = 0;
			for (String mapName : mapNames) {
				long size = mvStore.openMap(mapName).sizeAsLong();
				overallSize += size;
				builder.append(mapName + ": " + size + " entries\n");
			}
			builder.append("Overall " + overallSize + " entries");
		} catch (Exception e) {
			throw new StorageException(e);
		}
		return builder.toString();
	}

	@Override
	public void runFullCompaction() throws StorageException {
		try {
			// A manual full compaction may run for up to five minutes, far longer than a
			// background run.
			mvStore.compactFile((int) Duration.ofMinutes(5).toMillis());
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	/** Background thread that continuously compacts the database. */
	private class BackgroundCompactionThread extends Thread {

		// Volatile as it is written by another thread
		private volatile boolean keepRunning = true;
		/**
		 * This lock is held during each compaction run and by the stop method. As a result, the
		 * interrupt can never arrive in the middle of a compactFile call.
		 */
		private final Object compactionLock = new Object();

		public BackgroundCompactionThread() {
			// As a daemon, the thread does not keep the JVM alive.
			setDaemon(true);
		}

		public void stopCompactionThread() {
			// The flag is cleared before the interrupt, so the loop ends at its next check.
			keepRunning = false;
			synchronized (compactionLock) {
				interrupt();
			}
		}

		@Override
		public void run() {
			while(keepRunning) {
				try {
					synchronized (compactionLock) {
						// Each run is capped at 30 seconds by default and is followed by a
						// 300-second pause, both configurable through system properties.
						mvStore.compactFile((int) MAX_COMPACTION_TIME.toMillis());
					}
				} catch (Exception e) {
					// Failures are logged and the loop goes on, so a single bad run does not end
					// background compaction.
					LOGGER.error("Had exception during backgroud compaction: " + e.getMessage(), e);
				}
				ThreadUtils.sleep(COMPACTION_PAUSE_TIME.toMillis());
			}

		}
	}

}
