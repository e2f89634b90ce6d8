package org.solmerio.engine.persistence.store.tsdb;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.tsdb.block.DiskBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.compression.IBlockCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.DiskSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.IPhysicalSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.PhysicalValidationLayer;
import org.solmerio.engine.persistence.store.tsdb.meta.MetaDataStore;
import org.solmerio.engine.persistence.store.tsdb.meta.TsdbConfig;
import org.solmerio.engine.persistence.store.tsdb.node.GlobalRootBlockBarrier;
import org.solmerio.engine.persistence.store.tsdb.perf.PerformanceLogWriterThread;
import org.solmerio.engine.persistence.store.tsdb.util.DirectoryLock;
import org.solmerio.engine.persistence.store.tsdb.util.JmxMBeanExposer;
import org.solmerio.engine.persistence.store.tsdb.value.TsdbValueStore;
import org.solmerio.engine.persistence.store.tsdb.value.compression.IValueCompressionLayer;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;

/**
 * Provider of the TSDB storage engine. It stores key-value pairs in B-Trees organized inside
 * {@link #storageSystemsByName storage systems} and {@link TsdbStore stores}.
 * <p>
 * Opening the storage with the given base directory locks the directory.
 * </p>
 * <p>
 * Values are compressed using an {@link IValueCompressionLayer} and blocks using an {@link IBlockCompressionLayer}.
 * Blocks are accessed via a {@link DiskBlockAccessLayer}, which writes to a {@link DiskSegmentStore} wrapped in a
 * {@link PhysicalValidationLayer}.
 * </p>
 */
public class TsdbStorageSystemProvider implements IStorageSystemProvider, IStorageInfoCapability {

	/** The file lock for the base directory. */
	private final DirectoryLock directoryLock;

	/** The thread that writes performance data to persistent storage. */
	private final PerformanceLogWriterThread logWriter;

	/** The opened storage systems by their name. */
	private final Map<String, TsdbStorageSystem> storageSystemsByName = new ConcurrentHashMap<>();

	/** The block access layer. */
	private final DiskBlockAccessLayer blockLayer;
	/** The meta data store. */
	private final MetaDataStore metaDataStore;

	/** The value store for big values. */
	private final TsdbValueStore bigValueStore;

	/**
	 * @param baseDirectory
	 *            The base directory. Storage files will be opened and stored via this directory.
	 * @param cacheSizeMB
	 *            The global target size of the caching system in MB. Fixed caches are allocated for the
	 *            {@link DiskBlockAccessLayer block access layer} (75% of the size) and {@link TsdbValueStore big
	 *            values} (remaining 25% of the size).
	 * @throws StorageException
	 *             If a {@link StorageException} was thrown while setting up the storage.
	 */
	public TsdbStorageSystemProvider(File baseDirectory, int cacheSizeMB) throws StorageException {
		StorageSystemBase.ensureStorageDirectoryExists(baseDirectory);
		// The base directory stays locked until close() releases this lock, or until construction fails.
		directoryLock = new DirectoryLock(new File(baseDirectory, "LOCK"));

		PerformanceLogWriterThread writer = null;
		try {
			new TsdbConfig(baseDirectory);
			writer = new PerformanceLogWriterThread(baseDirectory);
			logWriter = writer;

			// The multiplication happens before the division to keep precision. With 10 MB this gives
			// 7 MB for blocks and 2 MB for big values, because both divisions round down.
			int blockLayerCacheMB = 3 * cacheSizeMB / 4;
			int bigValueCacheMB = cacheSizeMB / 4;

			IBlockCompressionLayer blockCompressionLayer = TsdbConfig.BLOCK_COMPRESSION_LAYER
					.apply(logWriter.getBlockCompressionPerformanceData());
			IValueCompressionLayer valueCompressionLayer = TsdbConfig.VALUE_COMPRESSION_LAYER
					.apply(logWriter.getValueCompressionPerformanceData());

			IPhysicalSegmentStore physicalSegmentStore = new DiskSegmentStore(baseDirectory);
			// The block layer only sees the disk store through the validation layer.
			physicalSegmentStore = new PhysicalValidationLayer(physicalSegmentStore);
			// The block layer and the metadata store share one barrier.
			GlobalRootBlockBarrier globalBarrier = new GlobalRootBlockBarrier();
			blockLayer = new DiskBlockAccessLayer(physicalSegmentStore, blockLayerCacheMB, blockCompressionLayer,
					globalBarrier, this::flushRootBlockAddressBuffer, logWriter);
			metaDataStore = new MetaDataStore(blockLayer, globalBarrier);

			// The big-value table uses the same string ID for both name parts.
			int valueStoreId = metaDataStore.stringToId("###value-store###");
			bigValueStore = new TsdbValueStore(baseDirectory, bigValueCacheMB, valueCompressionLayer,
					metaDataStore.getOrCreateTableRoot(new int[] { valueStoreId, valueStoreId }),
					blockLayer.getIoExecutor(), logWriter.getValuePerformanceData());

			exposeJmxMetrics();
		} catch (StorageException e) {
			if (writer != null) {
				writer.closeAndStop();
			}
			directoryLock.close();
			throw e;
		}
	}

	/**
	 * Flushes the root block address buffer of the meta data store.
	 *
	 * @throws StorageException
	 *             if an exception is thrown while flushing the buffer.
	 */
	private void flushRootBlockAddressBuffer() throws StorageException {
		metaDataStore.flushRootBlockAddressBuffer();
	}

	/** Exposes JMX metrics of this instance. */
	private void exposeJmxMetrics() throws StorageException {
		JmxMBeanExposer exposer = new JmxMBeanExposer();
		logWriter.exposeJmxMetrics(exposer);
		blockLayer.exposeJmxMetrics(exposer);
	}

	/** {@inheritDoc} */
	@Override
	public TsdbStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		int id = metaDataStore.stringToId(storageSystemName);
		// computeIfAbsent keeps one instance per name in the map. The name ID is resolved before,
		// outside the mapping function.
		return storageSystemsByName.computeIfAbsent(storageSystemName,
				name -> new TsdbStorageSystem(id, blockLayer, metaDataStore, bigValueStore,
						logWriter.getOperationPerformanceData(),
						StorageSystemIdManager.getInstance().getOrCreateId(storageSystemName)));
	}

	/**
	 * Removes all stores in the {@link TsdbStorageSystem} with the given name. If the storage system does not exist,
	 * nothing happens.
	 * <p>
	 * The caller must ensure that no more stores are open using this storage system, and that no further stores will be
	 * opened.
	 * </p>
	 */
	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		// The storage system is opened, creating it if needed, so that its tables can be removed,
		// and it is dropped from the map afterwards. The system ID is released last.
		openStorageSystem(storageSystemName).removeAll();
		storageSystemsByName.remove(storageSystemName);
		StorageSystemIdManager.getInstance().removeStorageSystem(storageSystemName);
	}

	/**
	 * Closes the underlying {@link DiskBlockAccessLayer}, stops the log writer and releases the lock on the base
	 * directory.
	 */
	@Override
	public void close() throws StorageException {
		// The block layer is closed first, then the log writer is stopped, and the directory lock
		// is released last, also when the block layer reports a failed write.
		try {
			blockLayer.close();
		} finally {
			logWriter.closeAndStop();
			directoryLock.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		if (capability == RemovalCostCapability.class) {
			// The cast is unchecked, but it is sound because the requested class was compared for
			// equality.
			return Optional.of((T) new RemovalCostCapability(true, true));
		}
		if (capability == IStorageInfoCapability.class) {
			return Optional.of((T) this);
		}

		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public String getStorageInfo() throws StorageException {
		StringBuilder builder = new StringBuilder();
		builder.append("TSDB\n\n");
		builder.append("Existing tables:\n");
		// Each table name is printed as its string parts joined by '/'.
		for (int[] name : metaDataStore.getAllTableNamesStartingWith()) {
			boolean first = true;
			for (int part : name) {
				// Base stores have the extension -1, which names no string.
				if (part < 0) {
					continue;
				}
				if (first) {
					first = false;
				} else {
					builder.append('/');
				}
				builder.append(metaDataStore.idToString(part));
			}
			builder.append("\n");
		}
		return builder.toString();
	}
}
