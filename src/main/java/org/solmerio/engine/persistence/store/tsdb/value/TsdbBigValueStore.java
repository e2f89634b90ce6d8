package org.solmerio.engine.persistence.store.tsdb.value;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.perf.BigValuePerformanceData;
import org.solmerio.engine.persistence.store.tsdb.value.compression.IValueCompressionLayer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * File-based storage for large values. Values are compressed using the given compression layer.
 * It uses in-memory caching for speeding up frequently used values.
 *
 * It stores the values in the directory handed to it at construction, in numbered value files.
 * It writes all values appending to the latest file until it has no more space, then starts writing in a new one.
 * For each value it keeps its location (file, position, length) in an in-memory lookup table.
 * When restoring it iterates over all files and populates the lookup table using the information from the value files.
 *
 * The value's ID is assigned by the big value store. Each value is described by the ID of the store for which it
 * originally has been stored as well as the key passed to it.
 */
public class TsdbBigValueStore implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Read from a system property, default 60 seconds. It is used both as the initial delay and as
     * the period.
     */
    private static final int COMPACTION_PAUSE_SECONDS = Integer.getInteger("com.melnevo.tsdb.big-value-compaction-delay", 60);

    private static final long ON_DISK_REMOVAL_DELAY_MILLIS = 30 * 1000L;

    public static final String VALUE_FILE_EXTENSION = "val";

    private final File baseDirectory;

    private final Cache<Long, ByteArraySlice> cache;

    private final IValueCompressionLayer compressionLayer;

    private final long maxCacheEntrySize;

    private final Map<Long, BigValueLocation> idToLocation = new ConcurrentHashMap<>();

    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Integer, BigValueFile> fileIdToFile = new ConcurrentHashMap<>();

    private BigValueFile latestFile;
    private final Object latestFileLock = new Object();

    /**
     * Stores and reads hold the read lock while using a file. Compaction takes the write lock to wait
     * for them before switching away from or dropping a file.
     */
    private final ReentrantReadWriteLock fileUseLock = new ReentrantReadWriteLock();

    private final BigValuePerformanceData performanceData;

    private final Timer compactionAndRemovalTimer;
    private final Object compactionAndRemovalLock = new Object();

    private record ValueIdWithLocation(long valueId, BigValueLocation location) {}

    /**
     * Removed id-location entries are initially saved to the last list, and
     * a TimerTask periodically moves the lists along, saving the older ones to disk.
     */
    private final Deque<List<ValueIdWithLocation>> locationRemovalGenerations = new LinkedList<>(List.of(Collections.synchronizedList(new ArrayList<>())));

    /**
     * Constructs a store in the given directory, restoring the values from existing value files.
     */
    public TsdbBigValueStore(File baseDirectory, int cacheSizeMB, IValueCompressionLayer compressionLayer, BigValuePerformanceData performanceData)
            throws StorageException {
        this.baseDirectory = baseDirectory;
        this.compressionLayer = compressionLayer;
        this.performanceData = performanceData;

        long cacheSizeBytes = ByteUnit.MEBIBYTES.toBytes(cacheSizeMB);
        cache = Caffeine.newBuilder()
                .maximumWeight(cacheSizeBytes)
                .weigher((Long key, ByteArraySlice value) -> value.getLength())
                .build();
        // Values larger than a sixteenth of the cache bypass it, so one entry cannot push out much
        // of the cache. For example, a 64 MB cache admits compressed values up to 4 MB.
        maxCacheEntrySize = cacheSizeBytes / 16;

        File[] valueFiles = baseDirectory.listFiles(new FileExtensionFilter(VALUE_FILE_EXTENSION));
        if (valueFiles == null) {
            throw new StorageException("Could not list value files in " + baseDirectory);
        }
        for (File file : valueFiles) {
            // Every value file name must parse as an integer. Otherwise the constructor fails with
            // a NumberFormatException.
            int fileId = Integer.parseInt(FileSystemUtils.getFilenameWithoutExtension(file));
            BigValueFile bigValueFile = new BigValueFile(fileId, file);
            fileIdToFile.put(fileId, bigValueFile);

            // Appending continues in the highest-numbered existing file.
            if (latestFile == null || fileId > latestFile.getId()) {
                latestFile = bigValueFile;
            }
        }

        // Files are populated in ascending ID order, so entries from higher-numbered files, such
        // as values re-inserted by compaction, are processed last.
        for (BigValueFile file : CollectionUtils.sort(fileIdToFile.values(), Comparator.comparingInt(BigValueFile::getId))) {
            file.populate(idToLocation);
        }

        if (!idToLocation.isEmpty()) {
            // New IDs continue after the largest restored ID. An empty store starts at 1.
            nextId.set(1L + Collections.max(idToLocation.keySet()));
        }

        // A daemon timer does not keep the JVM alive.
        compactionAndRemovalTimer = new Timer("TSDB Big Value Store Compaction and Removal", true);
        createTimerAndSchedulePeriodicTasks();
    }

    private void createTimerAndSchedulePeriodicTasks() {
        compactionAndRemovalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Compaction and removal persistence share one lock, so they never overlap, and
                // close waits for a running task.
                synchronized (compactionAndRemovalLock) {
                    runCompaction();
                }
            }
        }, COMPACTION_PAUSE_SECONDS * 1000L, COMPACTION_PAUSE_SECONDS * 1000L);

        compactionAndRemovalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (compactionAndRemovalLock) {
                    runRemovalPersistence(false);
                }
            }
        }, ON_DISK_REMOVAL_DELAY_MILLIS, ON_DISK_REMOVAL_DELAY_MILLIS);
    }

    /**
     * Stores the value for the given store and key. Can be called concurrently.
     */
    public long store(long storeId, ByteArraySlice key, byte[] value) throws StorageException {
        performanceData.overallStoredValues.incrementAndGet();
        performanceData.overallStoredValueBytes.addAndGet(value.length);

        // IDs are taken before writing, so concurrent stores can finish in a different order than
        // their IDs.
        long id = nextId.getAndIncrement();
        storeCompressedValueWithId(id, storeId, key, compressionLayer.compress(value));
        return id;
    }

    /**
     * Stores the compressed value with the given ID to disk. The compression has
     * already been done before this method is called.
     */
    private void storeCompressedValueWithId(long id, long storeId, ByteArraySlice key, ByteArraySlice compressedValueSize)
            throws StorageException {
        BigValueFile file;
        BigValueLocation location;
        fileUseLock.readLock().lock();
        try {
            // Only choosing the file and obtaining the location are serialized. The write itself runs
            // outside the lock, so concurrent stores can write in parallel.
            synchronized (latestFileLock) {
                // Synchronize the critical part of writing a value
                if (latestFile == null || !latestFile.hasSpace(key.getLength(), compressedValueSize.getLength())) {
                    ensureLatestFilePointsToNewEmptyFile();
                }
                file = latestFile;
                location = latestFile.getLocation(key.getLength(), compressedValueSize.getLength(), storeId);
            }

            long start = System.nanoTime();
            file.writeValue(id, storeId, key, compressedValueSize, location);
            performanceData.diskWriteNanos.addAndGet(System.nanoTime() - start);
            // The location is published only after the bytes are written, so a reader never gets a
            // location whose data is not yet on disk.
            idToLocation.put(id, location);
        } finally {
            fileUseLock.readLock().unlock();
        }
    }

    private void ensureLatestFilePointsToNewEmptyFile() throws StorageException {
        // The first file gets ID 1. Later files get one more than the current latest.
        int nextId = 1;
        if (latestFile != null) {
            nextId = latestFile.getId() + 1;
        }

        // File names are zero-padded to six digits, e.g. ID 7 gives "000007.val". Integer.parseInt
        // reads the leading zeros back as the same ID.
        latestFile = new BigValueFile(nextId, new File(baseDirectory, String.format("%06d.%s", nextId, VALUE_FILE_EXTENSION)));
        fileIdToFile.put(nextId, latestFile);
    }

    /**
     * Retrieves the decompressed value for the given ID.
     */
    public byte[] retrieve(long valueId) throws StorageException {
        fileUseLock.readLock().lock();
        try {
            BigValueLocation location = getLocation(valueId);
            if (location == null) {
                throw new StorageException("No value location found for ID " + valueId);
            }

            if (location.getCompressedValueLength() > maxCacheEntrySize) {
                performanceData.directReads.incrementAndGet();
                return compressionLayer.decompress(readCompressedValue(location));
            }

            try {
                performanceData.cacheAccesses.incrementAndGet();
                // Caffeine's loader cannot throw checked exceptions, so StorageException is wrapped
                // here and unwrapped in the catch below.
                return cache.get(valueId, x -> {
                    try {
                        performanceData.cacheMisses.incrementAndGet();
                        return new ByteArraySlice(compressionLayer.decompress(readCompressedValue(location)));
                    } catch (StorageException e) {
                        throw new RuntimeException(e);
                    }
                }).toNewArray();
            } catch (RuntimeException e) {
                // Other runtime failures are also reported as StorageException.
                if (e.getCause() instanceof  StorageException) {
                    throw (StorageException) e.getCause();
                } else {
                    throw new StorageException(e);
                }
            }
        } finally {
            fileUseLock.readLock().unlock();
        }
    }

    /**
     * Finds the location of the given ID.
     */
    public BigValueLocation getLocation(long valueId) {
        return idToLocation.get(valueId);
    }

    /**
     * Retrieves the compressed value for the given location.
     */
    private ByteArraySlice readCompressedValue(BigValueLocation location) throws StorageException {
        BigValueFile bigValueFile = fileIdToFile.get(location.getFileId());
        if (bigValueFile == null) {
            throw new StorageException(
                    "Inconsistent database. Requesting value for location " + location +
                            " in file with id " + location.getFileId() + " which does not exist!");
        }

        long start = System.nanoTime();
        byte[] value = bigValueFile.readValue(location);
        performanceData.diskReadNanos.addAndGet(System.nanoTime() - start);

        return new ByteArraySlice(value);
    }

    /**
     * Retrieves the key for the value at the given location.
     */
    public byte[] readKey(BigValueLocation location) throws StorageException {
        BigValueFile bigValueFile = fileIdToFile.get(location.getFileId());
        if (bigValueFile == null) {
            throw new StorageException(
                    "Inconsistent database. Requesting value for location " + location +
                            " in file with id " + location.getFileId() + " which does not exist!");
        }
        return bigValueFile.readKey(location);
    }

    /**
     * Removes the values for the given value ids if they belong to the given store. Can be called concurrently.
     * Note that removed values are not deleted from disk immediately; a "removal" record is written
     * to their file later on by the periodic removal persistence.
     */
    public void removeForStore(Collection<Long> valueIds, long storeId) throws StorageException {
        for (long id : valueIds) {
            removeForStore(id, storeId);
        }
    }

    /**
     * Removes the value pointed to by this id from the internal structure,
     * and queues the removal for being persisted to its file.
     */
    @VisibleForTesting
    void removeForStore(long valueId, long storeId) {
        BigValueLocation location = getLocation(valueId);
        if (location == null) {
            return;
        }

        // Values owned by another store are left untouched. Unknown or already removed IDs are
        // ignored, so duplicate removals are no-ops.
        if (location.getStoreId() != storeId) {
            return;
        }

        if (!idToLocation.remove(valueId, location)) {
            // The location changed meanwhile, e.g. by compaction; retry with the current one.
            removeForStore(valueId, storeId);
            return;
        }

        performanceData.overallRemovedValues.incrementAndGet();
        performanceData.overallRemovedValueBytes.addAndGet(location.getCompressedValueLength());

        synchronized (locationRemovalGenerations) {
            // The deque can be empty while a full flush has drained it and not yet appended a
            // fresh list.
            if (locationRemovalGenerations.isEmpty()) {
                locationRemovalGenerations.add(Collections.synchronizedList(new ArrayList<>()));
            }
            locationRemovalGenerations.getLast().add(new ValueIdWithLocation(valueId, location));
        }
    }

    /**
     * Saves the removal of IDs from the underlying files to disk.
     */
    @VisibleForTesting
    void runRemovalPersistence(boolean removeAll) {
        // Keeping the newest generation means a removal is written to disk only after it has sat
        // through at least one more timer period. When everything must be flushed, as on close, no
        // generation is kept.
        int retainedSize = 1;
        if (removeAll) {
            retainedSize = 0;
        }
        while (locationRemovalGenerations.size() > retainedSize) {
            List<ValueIdWithLocation> locationsToDelete;
            synchronized (locationRemovalGenerations) {
                locationsToDelete = locationRemovalGenerations.removeFirst();
            }
            for (ValueIdWithLocation valueIdWithLocation : locationsToDelete) {
                // Compaction may have re-inserted a removed value under the same ID in a newer
                // file. Removing the ID again here drops it from the table, and the removal record
                // is then written at that current location. Otherwise the location stored at
                // removal time is used.
                BigValueLocation location = idToLocation.remove(valueIdWithLocation.valueId());
                if (location == null) {
                    location = valueIdWithLocation.location();
                }
                BigValueFile file = fileIdToFile.get(location.getFileId());

                final long start = System.nanoTime();
                try {
                    file.writeRemovalRecord(location);
                } catch (StorageException e) {
                    // A failed removal record is only logged, and the remaining removals are still
                    // processed.
                    LOGGER.error("Big value removal persistence failed for id " + valueIdWithLocation.valueId() + ": " + e.getMessage(), e);
                }
                performanceData.diskWriteNanos.addAndGet(System.nanoTime() - start);

            }
        }

        synchronized (locationRemovalGenerations) {
            // Removals arriving after this run go into a fresh generation.
            locationRemovalGenerations.add(Collections.synchronizedList(new ArrayList<>()));
        }
    }

    @Override
    public void close() throws StorageException {
        // Cancelling does not stop a task already running. Taking the lock below waits for it
        // before the final full flush.
        compactionAndRemovalTimer.cancel();
        synchronized (compactionAndRemovalLock) {
            runRemovalPersistence(true);
        }

        for (BigValueFile file : fileIdToFile.values()) {
            try {
                file.close();
            } catch (IOException e) {
                throw new StorageException(e);
            }
        }
    }

    /**
     * Removes all values for the given store IDs.
     */
    public void removeAllValuesForStores(Set<Long> storeIds) throws StorageException {
        // ConcurrentHashMap allows removing entries while iterating over it.
        for (Map.Entry<Long, BigValueLocation> entry : idToLocation.entrySet()) {
            if (storeIds.contains(entry.getValue().getStoreId())) {
                removeForStore(entry.getKey(), entry.getValue().getStoreId());
            }
        }
    }

    @VisibleForTesting
    BigValueFile getFileForId(int id) {
        return fileIdToFile.get(id);
    }

    private void runCompaction() {
        BigValueFile bestFile = determineBestFileForCompaction();
        if (bestFile == null) {
            return;
        }

        performanceData.compactionRuns.incrementAndGet();
        final long start = System.nanoTime();

        try {
            // Switching to a new file first keeps re-inserted values from being appended to the
            // very file being compacted.
            // The write lock waits for stores still writing into the current latest file.
            fileUseLock.writeLock().lock();
            try {
                if (bestFile == latestFile) {
                    synchronized (latestFileLock) {
                        ensureLatestFilePointsToNewEmptyFile();
                    }
                }
            } finally {
                fileUseLock.writeLock().unlock();
            }

            // Entries are re-inserted before the file is dropped, so readers keep resolving old
            // locations until the new ones are published.
            reinsertAllEntries(bestFile);

            removeFileAfterCompaction(bestFile);
        } catch (StorageException e) {
            LOGGER.error("Big value compaction failed: " + e.getMessage(), e);
        } finally {
            performanceData.compactionNanos.addAndGet(System.nanoTime() - start);
        }
    }

    private BigValueFile determineBestFileForCompaction() {
        BigValueFile bestFile = null;

        for (BigValueFile file : fileIdToFile.values()) {
            if (file.isCompactionNeeded()) {
                // Among the files needing compaction, the one with the largest gain is chosen.
                if (bestFile == null || bestFile.getCompactionGain() < file.getCompactionGain()) {
                    bestFile = file;
                }
            }
        }

        return bestFile;
    }

    private void reinsertAllEntries(BigValueFile file) throws StorageException {
        FileChannel channel = file.channel;
        file.processAllEntries((currentPosition, valueId, storeId, keySize, compressedValueSize) -> {
            byte[] key = new byte[keySize];
            byte[] compressedValue = new byte[compressedValueSize];

            // The key and the value follow the 24 byte entry header
            new ByteArraySlice(key).readFromChannel(channel, currentPosition + 24L);

            new ByteArraySlice(compressedValue).readFromChannel(channel, currentPosition + 24L + keySize);

            storeCompressedValueWithId(valueId, storeId, new ByteArraySlice(key), new ByteArraySlice(compressedValue));

            // Overwrite the start of the entry with zeros, as it is now re-inserted elsewhere
            channel.write(BigValueFile.ALL_ZERO_LONG_BUFFER.duplicate().rewind(), currentPosition);
        });
    }

    private void removeFileAfterCompaction(BigValueFile file) throws StorageException {
        fileUseLock.writeLock().lock();
        try {
            fileIdToFile.remove(file.getId());
            try {
                file.close();
            } catch (IOException e) {
                throw new StorageException(e);
            }
        } finally {
            fileUseLock.writeLock().unlock();
        }
        file.delete();
    }

    /**
     * Returns a collection over the whole ID to location mapping.
     */
    public Collection<Map.Entry<Long, BigValueLocation>> getAllLocations() {
        // This is the live view of the table, not a snapshot.
        return idToLocation.entrySet();
    }
}
