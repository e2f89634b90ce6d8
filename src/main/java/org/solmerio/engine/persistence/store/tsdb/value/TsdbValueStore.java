package org.solmerio.engine.persistence.store.tsdb.value;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.openhft.hashing.LongTupleHashFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.node.BTree;
import org.solmerio.engine.persistence.store.tsdb.node.BTreeIterator;
import org.solmerio.engine.persistence.store.tsdb.node.CompositeKey;
import org.solmerio.engine.persistence.store.tsdb.node.RootBlockAddressManager;
import org.solmerio.engine.persistence.store.tsdb.perf.TsdbValuePerformanceData;
import org.solmerio.engine.persistence.store.tsdb.value.compression.IValueCompressionLayer;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Store for values of the DB. Provides convenience methods for compression and deduplication depending on the config
 * values.
 */
public class TsdbValueStore implements ITsdbValueStore, AutoCloseable {

	/** Logger used by this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Time how long to keep files for deletion before actually deleting them. */
	private static final Duration FILE_DELETION_DELAY = Duration.ofSeconds(30);

	/** The size of the hashes used for de-duplication in bytes. */
	public static final int DEDUPLICATION_HASH_SIZE_BYTES = 16;

	/** Hash function used for deduplication. */
	private static final LongTupleHashFunction HASH_FUNCTION = LongTupleHashFunction.xx128();

	/** The number of bytes used to store the store ID. */
	private static final int STORE_ID_BYTES = 6;

	/**
	 * Size in bytes of references created using
	 * {@link #persistValuesAndReturnReferences(long, PairList)}.
	 */
	public static final int DEDUPLICATION_REFERENCE_SIZE_BYTES = DEDUPLICATION_HASH_SIZE_BYTES + STORE_ID_BYTES;

	/** Compaction interval in seconds. */
	private static final int COMPACTION_PAUSE_SECONDS = Integer.getInteger("com.melnevo.tsdb.big-value-compaction-delay", 60);

	/** The file extension for value files. */
	public static final String VALUE_FILE_EXTENSION = "val";

	/** The base directory where the store persists its data. */
	private final File baseDirectory;

	/** The cache where values are stored after (de)compression. */
	private final Cache<ByteArrayWrapper, byte[]> cache;

	/** The asynchronous writes that have not finished yet, by value hash; a read of such a value waits for it. */
	private final Map<ByteArrayWrapper, Future<?>> pendingWrites = new ConcurrentHashMap<>();

	/** Compression layer used to compress and decompress values. */
	private final IValueCompressionLayer compressionLayer;

	/** The maximum size of an entry for it to be added to the cache. */
	private final long maxCacheEntrySize;

	/** Map from file IDs to big value files. */
	private final Map<Integer, TsdbValueFile> fileIdToFile = new ConcurrentHashMap<>();

	/** Special big value file which is the one used for persisting new values. */
	private TsdbValueFile latestFile;

	/** Used to synchronize updating of the reference to the latest file. */
	private final Object latestFileLock = new Object();

	/** Performance data used to gather statistics of store operations. */
	private final TsdbValuePerformanceData performanceData;

	/** Timer/thread used for compaction. */
	private final Timer compactionTimer;

	/** Lock used to synchronize compaction with closing the store. */
	private final Object compactionLock = new Object();

	/** Thread pool executor used for all the store's I/O operations. */
	private final ExecutorService ioExecutor;

	/** Root block address manager for the deduplication B-tree. */
	private final RootBlockAddressManager deduplicationRootBlockAddressManager;

	/**
	 * Points from file IDs to points in time where the file was marked for deletion. Only files marked longer ago than
	 * {@link #FILE_DELETION_DELAY} will actually be deleted.
	 */
	private final Map<Integer, Instant> fileIdsToDelete = new HashMap<>();

	public TsdbValueStore(File baseDirectory, int cacheSizeMB, IValueCompressionLayer compressionLayer,
						  RootBlockAddressManager deduplicationRootBlockAddressManager,
						  ExecutorService ioExecutor, TsdbValuePerformanceData performanceData) throws StorageException {
		this.baseDirectory = baseDirectory;
		this.compressionLayer = compressionLayer;
		this.deduplicationRootBlockAddressManager = deduplicationRootBlockAddressManager;
		this.ioExecutor = ioExecutor;
		this.performanceData = performanceData;

		long cacheSizeBytes = ByteUnit.MEBIBYTES.toBytes(cacheSizeMB);
		// The weight counts key and value bytes, so the bound is in bytes.
		cache = Caffeine.newBuilder().maximumWeight(cacheSizeBytes).weigher((ByteArrayWrapper key, byte[] value) -> key.getLength() + value.length)
				.build();
		// Larger values bypass the cache. For example, 64 MB gives a 4 MiB limit per entry.
		maxCacheEntrySize = cacheSizeBytes / 16;

		File[] valueFiles = baseDirectory.listFiles(new FileExtensionFilter(VALUE_FILE_EXTENSION));
		// listFiles returns null if the directory cannot be listed.
		if (valueFiles == null) {
			throw new StorageException("Could not list value files in " + baseDirectory);
		}
		for (File file : valueFiles) {
			// Value file names must be numeric. Any other .val file aborts construction with a
			// NumberFormatException.
			int fileId = Integer.parseInt(FileSystemUtils.getFilenameWithoutExtension(file));
			TsdbValueFile bigValueFile = new TsdbValueFile(fileId, file);
			fileIdToFile.put(fileId, bigValueFile);

			// The highest id becomes the write target. With no files it stays null, and the first
			// write creates file 1.
			if (latestFile == null || fileId > latestFile.getId()) {
				latestFile = bigValueFile;
			}
		}

		// A daemon thread, so it does not keep the JVM alive.
		compactionTimer = new Timer("TSDB Big Value Store Compaction", true);
		schedulePeriodicTasks();
	}

	/** Schedule periodic calls to do some cleanup work, such as compaction. */
	private void schedulePeriodicTasks() {
		compactionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The same lock that close takes, so compaction and closing never overlap.
				synchronized (compactionLock) {
					runCompaction();
				}
			}
		}, COMPACTION_PAUSE_SECONDS * 1000L, COMPACTION_PAUSE_SECONDS * 1000L);
	}

	@Override
	public PairList<ByteArraySlice, ByteArraySlice> persistValuesAndReturnReferences(long storeId,
																					 PairList<ByteArraySlice, byte[]> sortedKeysValues) throws StorageException {
		PairList<ByteArraySlice, byte[]> referenceAndValuePairsToPersist = null;

		long startTime = System.nanoTime();
		PairList<ByteArraySlice, ByteArraySlice> result = new PairList<>(sortedKeysValues.size());
		try {
			// sortedKeysValues must be sorted by key. Duplicates are only detected between
			// neighbours, and the last entry for a key wins.
			for (int i = 0; i < sortedKeysValues.size(); i++) {
				ByteArraySlice key = sortedKeysValues.getFirst(i);

				// only persist values if the key is not overwritten by the following entry
				if (i + 1 >= sortedKeysValues.size() || ByteArraySlice.COMPARATOR.compare(key, sortedKeysValues.getFirst(i + 1)) != 0) {
					byte[] value = sortedKeysValues.getSecond(i);
					// Values shorter than 22 bytes stay inline, so a stored value of exactly 22
					// bytes is always a reference. resolveValueReferences and
					// collectValueIdToBeFreed rely on this length test.
					if (value.length < DEDUPLICATION_REFERENCE_SIZE_BYTES) {
						// no point in deduplicating a value of insufficient size
						result.add(key, new ByteArraySlice(value));
					} else {
						ByteArraySlice valueStoreKeyReference = buildValueStoreKeyReference(storeId, key, value);
						ByteArraySlice valueReference = valueStoreKeyReference.subSlice(0, DEDUPLICATION_REFERENCE_SIZE_BYTES);
						result.add(key, valueReference);

						if (referenceAndValuePairsToPersist == null) {
							referenceAndValuePairsToPersist = new PairList<>();
						}
						referenceAndValuePairsToPersist.add(valueStoreKeyReference, value);
					}
				}
			}
		} finally {
			// Statistics are recorded even if hashing throws.
			performanceData.preprocessedValues.addAndGet(sortedKeysValues.size());
			performanceData.preprocessTime.addAndGet(System.nanoTime() - startTime);
		}

		if (referenceAndValuePairsToPersist != null) {
			persistValues(referenceAndValuePairsToPersist);
		}

		return result;
	}

	/** Builds a matching reference for a value in the value store. */
	private static ByteArraySlice buildValueStoreKeyReference(long storeId, ByteArraySlice key, byte[] value) {
		long[] valueHash = HASH_FUNCTION.hashBytes(value);

		// value hash, store id and the hash of the key
		ByteArraySlice valueReference = new ByteArraySlice(new byte[DEDUPLICATION_REFERENCE_SIZE_BYTES + DEDUPLICATION_HASH_SIZE_BYTES]);

		valueReference.setLong(0, valueHash[0]);
		valueReference.setLong(8, valueHash[1]);
		valueReference.set6ByteLong(DEDUPLICATION_HASH_SIZE_BYTES, storeId);

		key.applyToUnderlyingArray((array, offset) -> {
			long[] keyHash = HASH_FUNCTION.hashBytes(array, offset, key.getLength());
			valueReference.setLong(22, keyHash[0]);
			valueReference.setLong(30, keyHash[1]);
			return null;
		});

		return valueReference;
	}

	private void persistValues(PairList<ByteArraySlice, byte[]> referenceAndValuePairsToPersist) throws StorageException {
		long startTime = System.nanoTime();
		try {
			// Sorting by the full 38-byte key is needed for insertOrReplaceOrderedValues and keeps
			// the seeks moving forward.
			CollectionUtils.sortByFirst(referenceAndValuePairsToPersist, ByteArraySlice.COMPARATOR);

			int start = 0;
			while (start < referenceAndValuePairsToPersist.size()) {
				// Batches of 10000 release the tree lock between batches. For example, 25000
				// entries run as 10000, 10000 and 5000.
				int end = Math.min(start + 10000, referenceAndValuePairsToPersist.size());

				PairList<ByteArraySlice, ByteArraySlice> sortedKeysValues = new PairList<>(end - start);

				synchronized (deduplicationRootBlockAddressManager) {
					try (BTree tree = deduplicationRootBlockAddressManager.createBTree(false)) {
						BTreeIterator iterator = tree.createIterator();
						for (int i = start; i < end; i++) {
							// check if value is already present
							ByteArraySlice valueStoreKeyReference = referenceAndValuePairsToPersist.getFirst(i);
							ByteArraySlice hash = valueStoreKeyReference.subSlice(0, DEDUPLICATION_HASH_SIZE_BYTES);

							// seek lands on the first tree key not below the 16-byte hash. A
							// matching prefix means the same content is already stored, under any
							// store or key, so its entry is reused and the value is not written
							// again.
							boolean valid = iterator.seek(hash);
							if (valid && iterator.getKey().hasPrefix(hash)) {
								sortedKeysValues.add(referenceAndValuePairsToPersist.getFirst(i), iterator.getValue());
							} else {
								TsdbValueEntry valueEntry = storeHashAndValue(hash,
										referenceAndValuePairsToPersist.getSecond(i));
								sortedKeysValues.add(referenceAndValuePairsToPersist.getFirst(i), valueEntry.toSlice());
							}
						}

						// The new root is published before the lock is released, so the next batch
						// builds on this tree.
						deduplicationRootBlockAddressManager.updateRootBlockAddress(tree.insertOrReplaceOrderedValues(sortedKeysValues,
								0, sortedKeysValues.size(), BTree.IKeyValueRemovalListener.EMPTY));
					}

					start += 10000;
				}
			}
		} finally {
			performanceData.deduplicatedValues.addAndGet(referenceAndValuePairsToPersist.size());
			performanceData.deduplicationTime.addAndGet(System.nanoTime() - startTime);
		}
	}

	/** Compresses the given value and stores it with the given hash in the current big value file. */
	private TsdbValueEntry storeHashAndValue(ByteArraySlice hash, byte[] value) throws StorageException {
		long startTime = System.nanoTime();
		try {
			ByteArraySlice compressedValue = compressionLayer.compress(value);
			return storeHashAndCompressedValue(hash, compressedValue);
		} finally {
			performanceData.overallStoredValueBytes.addAndGet(value.length);
			performanceData.overallStoredValues.incrementAndGet();
			performanceData.overallValueStorageTime.addAndGet(System.nanoTime() - startTime);
		}
	}

	/** Stores the given hash and value in the current big value file. */
	@VisibleForTesting
	TsdbValueEntry storeHashAndCompressedValue(ByteArraySlice hash,
											   ByteArraySlice compressedValue) throws StorageException {
		// hash, 4 bytes for the length and the value itself
		int requiredSize = DEDUPLICATION_HASH_SIZE_BYTES + 4 + compressedValue.getLength();

		// Example: a 50-byte compressed value needs 16 + 4 + 50 = 70 bytes. With startOffset 1000,
		// the returned entry points at offset 1020 with length 50.
		TsdbValueFile file;
		int startOffset;
		// Switching files and reserving space happen under one lock, so concurrent writers always
		// get disjoint regions of the same current file.
		synchronized (latestFileLock) {
			if (latestFile == null || !latestFile.hasSpace(requiredSize)) {
				ensureLatestFilePointsToNewEmptyFile();
			}

			file = latestFile;
			startOffset = latestFile.reserveSpace(requiredSize);
		}

		// execute the actual writing asynchronously, so others can already work with it
		ByteArrayWrapper hashKey = new ByteArrayWrapper(hash.toNewArray());
		CompletableFuture<Void> written = new CompletableFuture<>();
		pendingWrites.put(hashKey, written);
		ioExecutor.submit(() -> {
			long start = System.nanoTime();
			try {
				file.writeHashAndValue(startOffset, hash, compressedValue);
			} catch (IOException e) {
				LOGGER.error("Error while persisting a value: " + e.getMessage(), e);
				written.completeExceptionally(e);
			} finally {
				// A failed write stays registered, so reads of its value fail instead of returning unwritten bytes.
				if (!written.isCompletedExceptionally()) {
					pendingWrites.remove(hashKey, written);
				}
				written.complete(null);
			}
			performanceData.diskWriteNanos.addAndGet(System.nanoTime() - start);
		});

		// The entry is returned before the asynchronous write completes; a read of the value waits for the write
		// (see awaitPendingWrite). A write failure makes later reads of the value fail.
		return new TsdbValueEntry(file.getId(), startOffset + DEDUPLICATION_HASH_SIZE_BYTES + 4,
				compressedValue.getLength());
	}

	@VisibleForTesting
	void ensureLatestFilePointsToNewEmptyFile() throws StorageException {
		int nextId = 1;
		if (latestFile != null) {
			nextId = latestFile.getId() + 1;
		}
		latestFile = new TsdbValueFile(nextId, new File(baseDirectory, String.format("%06d.%s", nextId, VALUE_FILE_EXTENSION)));
		fileIdToFile.put(nextId, latestFile);
	}

	@Override
	public List<byte[]> resolveValueReferences(List<ByteArraySlice> values) throws StorageException {
		List<byte[]> result = new ArrayList<>(values.size());
		List<Future<?>> waitList = new ArrayList<>();

		try (BTree tree = deduplicationRootBlockAddressManager.createBTree(false)) {
			BTreeIterator iterator = tree.createIterator();

			// collect the values to retrieve
			for (int i = 0; i < values.size(); i++) {
				ByteArraySlice valueSlice = values.get(i);
				// null stays null. Any length other than 22 is an inline value and is copied as
				// is.
				if (valueSlice == null) {
					result.add(null);
				} else if (valueSlice.getLength() != DEDUPLICATION_REFERENCE_SIZE_BYTES) {
					result.add(valueSlice.toNewArray());
				} else {
					ByteArraySlice hashPart = valueSlice.subSlice(0, DEDUPLICATION_HASH_SIZE_BYTES);
					// The cache is keyed by the value hash alone, so identical content from
					// different stores shares one entry.
					ByteArrayWrapper cacheKey = new ByteArrayWrapper(hashPart.toNewArray());
					// first try to read it from the cache
					byte[] value = cache.getIfPresent(cacheKey);
					performanceData.cacheAccesses.incrementAndGet();

					if (value != null) {
						result.add(value);
					} else {
						performanceData.cacheMisses.incrementAndGet();

						// not found in cache -- look up in value file
						boolean valid = iterator.seek(hashPart);
						// Every reference needs a tree entry. A missing one aborts the whole call.
						if (!valid || !iterator.getKey().hasPrefix(hashPart)) {
							throw new StorageException("Did not find value entry for stored key!");
						}
						// The placeholder keeps result indices aligned with values. readValue
						// fills it in later.
						result.add(null);

						awaitPendingWrite(cacheKey);
						waitList.add(readValue(cacheKey, TsdbValueEntry.parseSlice(iterator.getValue()), result, i));
					}
				}
			}
		}

		// first collect all values and wait for all of them to arrive afterwards, as this allows for parallelization
		for (Future<?> future : waitList) {
			try {
				future.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new StorageException(e);
			} catch (ExecutionException e) {
				// A failed read fails the whole call.
				throw new StorageException(e);
			}
		}

		return result;
	}

	/** Waits until the asynchronous write of the value with the given hash, if one is pending, has finished. */
	private void awaitPendingWrite(ByteArrayWrapper hashKey) throws StorageException {
		Future<?> pendingWrite = pendingWrites.get(hashKey);
		if (pendingWrite == null) {
			return;
		}
		try {
			pendingWrite.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new StorageException(e);
		} catch (ExecutionException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Start reading the value supplied by the given value entry. The decompressed value will be stored in the given
	 * list at the given index.
	 */
	private Future<?> readValue(ByteArrayWrapper cacheKey, TsdbValueEntry valueEntry, List<byte[]> result, int index) {
		return ioExecutor.submit(() -> {
			try {
				ByteArraySlice compressedValue = readCompressedValue(valueEntry);
				byte[] decompressedValue = compressionLayer.decompress(compressedValue);

				if (decompressedValue.length <= maxCacheEntrySize) {
					cache.put(cacheKey, decompressedValue);
				}
				// Results arrive from several I/O threads, so each write goes through the list's
				// monitor.
				synchronized (result) {
					result.set(index, decompressedValue);
				}
				return null;
			} catch (StorageException e) {
				LOGGER.error("Failed to read/resolve value: " + e.getMessage(), e);
				throw e;
			}
		});
	}

	/**
	 * Read and return the compressed value located at the provided position in the file.
	 */
	private ByteArraySlice readCompressedValue(TsdbValueEntry location) throws StorageException {
		// Null once the file has been deleted after compaction.
		TsdbValueFile bigValueFile = fileIdToFile.get(location.fileId());
		if (bigValueFile == null) {
			throw new StorageException("Inconsistent database. Requesting value for location " + location +
					" in file with id " + location.fileId() + " which does not exist!");
		}

		long start = System.nanoTime();
		byte[] value = bigValueFile.readValue(location);
		performanceData.diskReadNanos.addAndGet(System.nanoTime() - start);

		return new ByteArraySlice(value);
	}

	@Override
	public void collectValueIdToBeFreed(CompositeKey key, ByteArraySlice value, long storeId,
										List<byte[]> valueReferencesToRemove) {
		if (value.getLength() != DEDUPLICATION_REFERENCE_SIZE_BYTES) {
			// the value is not a reference into the value store and can therefore be skipped
			return;
		}

		// Only references written by this store are collected. The full key is rebuilt by hashing
		// key.toBytes(), which must equal the bytes hashed in buildValueStoreKeyReference, or the
		// removal finds no entry.
		if (storeId == value.get6ByteLong(DEDUPLICATION_HASH_SIZE_BYTES)) {
			byte[] fullReference = new byte[DEDUPLICATION_REFERENCE_SIZE_BYTES + DEDUPLICATION_HASH_SIZE_BYTES];
			value.copyToArray(fullReference, 0);
			long[] keyHash = HASH_FUNCTION.hashBytes(key.toBytes());
			ByteArrayUtils.putLongIntoByteArray(fullReference, 22, keyHash[0]);
			ByteArrayUtils.putLongIntoByteArray(fullReference, 30, keyHash[1]);
			valueReferencesToRemove.add(fullReference);
		}
	}

	@Override
	public void removeValueReferences(List<byte[]> valueReferencesToRemove) throws StorageException {
		List<ByteArraySlice> orderedKeys = CollectionUtils.map(valueReferencesToRemove, ByteArraySlice::new);
		// removeOrderedKeys needs the keys in order.
		orderedKeys.sort(ByteArraySlice.COMPARATOR);

		Map<Integer, Long> fileIdToFreedSpace = new HashMap<>();
		synchronized (deduplicationRootBlockAddressManager) {
			try (BTree tree = deduplicationRootBlockAddressManager.createBTree(false)) {
				deduplicationRootBlockAddressManager.updateRootBlockAddress(tree.removeOrderedKeys(orderedKeys, 0, orderedKeys.size(),
						(key, value) -> {
							TsdbValueEntry entry = TsdbValueEntry.parseSlice(value);
							// Freed space includes the 20-byte header. For example, a 50-byte
							// value frees 70 bytes.
							long space = entry.length() + DEDUPLICATION_HASH_SIZE_BYTES + 4;
							fileIdToFreedSpace.merge(entry.fileId(), space, Long::sum);
						}));
			}
		}
		// Only potentially free, because other tree entries with the same value hash can still
		// point at these bytes.
		fileIdToFreedSpace.forEach((id, space) -> fileIdToFile.get(id).reportPotentiallyFreeSpace(space));
	}

	@Override
	public void close() throws StorageException {
		// cancel does not stop a task that is already running. Taking compactionLock waits for it
		// to finish before the files are closed.
		compactionTimer.cancel();
		synchronized (compactionLock) {
			for (TsdbValueFile file : fileIdToFile.values()) {
				try {
					file.close();
				} catch (IOException e) {
					throw new StorageException(e);
				}
			}
		}
	}

	@VisibleForTesting
	TsdbValueFile getFileForId(int id) {
		return fileIdToFile.get(id);
	}

	private void runCompaction() {
		synchronized (compactionLock) {
			// check first if there are any files we might be able to delete
			checkForFilesToDelete();

			// The latest file is never chosen, since it receives new writes, including the values
			// moved by compaction.
			TsdbValueFile bestFileForCompaction = determineBestFileForCompaction();
			if (bestFileForCompaction != null) {
				long startNanos = System.nanoTime();
				try {
					bestFileForCompaction.runCompaction(deduplicationRootBlockAddressManager,
							this::storeHashAndCompressedValue);
					// The old file is kept for FILE_DELETION_DELAY, so reads that already resolved
					// an entry into it can still find it.
					fileIdsToDelete.put(bestFileForCompaction.getId(), Instant.now());
				} catch (StorageException e) {
					LOGGER.error("Error during compaction of value file " + bestFileForCompaction.getId() + ": " +
							e.getMessage(), e);
				} finally {
					performanceData.compactionRuns.incrementAndGet();
					performanceData.compactionNanos.addAndGet(System.nanoTime() - startNanos);
				}
			}

			TsdbValueFile bestFileForScanning = determineBestFileForScanning();
			if (bestFileForScanning != null) {
				long startNanos = System.nanoTime();
				try {
					bestFileForScanning.scanForFreeSpace(deduplicationRootBlockAddressManager);
				} catch (StorageException e) {
					LOGGER.error("Error during scanning of value file " + bestFileForScanning.getId() + ": " +
							e.getMessage(), e);
				} finally {
					performanceData.scanningRuns.incrementAndGet();
					performanceData.scanningNanos.addAndGet(System.nanoTime() - startNanos);
				}
			}
		}
	}

	/** Determine the file best for compaction and return it. */
	private TsdbValueFile determineBestFileForCompaction() {
		TsdbValueFile bestFile = null;
		for (TsdbValueFile file : fileIdToFile.values()) {
			// Picks the file with the most known free space, skipping files awaiting deletion and
			// the latest file.
			if (file.isCompactionNeeded() && !fileIdsToDelete.containsKey(file.getId()) &&
					file != latestFile && (bestFile == null || bestFile.getKnownFreeSpace() < file.getKnownFreeSpace())) {
				bestFile = file;
			}
		}
		return bestFile;
	}

	/** Determine the file best for scanning and return it. */
	private TsdbValueFile determineBestFileForScanning() {
		TsdbValueFile bestFile = null;
		for (TsdbValueFile file : fileIdToFile.values()) {
			// Same rule as for compaction, but ranked by potentially free space.
			if (file.isScanningNeeded() && !fileIdsToDelete.containsKey(file.getId()) &&
					file != latestFile &&
					(bestFile == null || bestFile.getPotentiallyFreeSpace() < file.getPotentiallyFreeSpace())) {
				bestFile = file;
			}
		}
		return bestFile;
	}

	/** Checks if any files need to be deleted. */
	private void checkForFilesToDelete() {
		Instant threshold = Instant.now().minus(FILE_DELETION_DELAY);
		// The loop iterates over a copy because entries are removed inside it. fileIdsToDelete is
		// a plain HashMap and is only touched under compactionLock.
		for (int id : new ArrayList<>(fileIdsToDelete.keySet())) {
			// A file is deleted once it was marked at least 30 seconds ago.
			if (!fileIdsToDelete.get(id).isAfter(threshold)) {
				fileIdsToDelete.remove(id);
				// The file leaves the map before it is deleted, so later reads fail with an
				// inconsistency error instead of reading a closed file.
				TsdbValueFile file = fileIdToFile.remove(id);
				try {
					file.closeAndDelete();
				} catch (StorageException e) {
					LOGGER.error("Failed to close and delete value file with id " + id + ": " + e.getMessage(), e);
				}
			}
		}
	}

}
