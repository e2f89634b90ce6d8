package org.solmerio.engine.persistence.store.tsdb.debug;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Queue;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.DiskBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockHandle;
import org.solmerio.engine.persistence.store.tsdb.block.compression.IBlockCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegment;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.DiskSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.OnDiskConsistencyCheck;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.meta.MetaDataStore;
import org.solmerio.engine.persistence.store.tsdb.meta.TsdbConfig;
import org.solmerio.engine.persistence.store.tsdb.node.BlockInnerNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockNodeBase;
import org.solmerio.engine.persistence.store.tsdb.node.GlobalRootBlockBarrier;
import org.solmerio.engine.persistence.store.tsdb.perf.BlockCachePerformanceData;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.engine.persistence.store.tsdb.perf.PerformanceLogWriterThread;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * This class has a main method that allows to be executed on a database of disk to determine to which extend blocks
 * are correctly reachable from the respective root nodes.
 */
public class TsdbConsistencyAnalyzer extends TsdbAnalyzerBase {

	/** Number of blocks of all segments. */
	private long sumBlockCount = 0;

	/** Size of blocks of all segments. */
	private long sumBlockSize = 0;

	/** Estimated amount of free space. */
	private long sumEstimatedFreeSize = 0;

	/**
	 * Counts the number of blocks per store id, determined by linear scanning for block within segments, i.e. not
	 * following the B+ tree.
	 */
	private final CounterSet<Long> blocksByStoreId = new CounterSet<>();

	/**
	 * Same as {@link #blocksByStoreId} except it stores the number of bytes.
	 */
	private final Map<Long, Long> bytesByStoreId = new HashMap<>();

	/** Constructor. */
	private TsdbConsistencyAnalyzer(String dir) {
		super(dir);
	}

	/** Main. */
	public static void main(String[] args) throws StorageException {
		new TsdbConsistencyAnalyzer(checkArgsAndReturnBaseDir(args)).run();
	}

	/** Runs the analysis. */
	private void run() throws StorageException {
		// Order matters: dumpBlockFileInfo fills blocksByStoreId and bytesByStoreId, which the
		// reachability analysis later uses to choose stores and compare byte counts. The segment
		// store is closed after all three steps, including on exceptions.
		try (DiskSegmentStore segmentStore = new DiskSegmentStore(baseDir)) {
			dumpBlockFileInfo(segmentStore);
			new OnDiskConsistencyCheck(segmentStore).performConsistencyCheckUnguarded();
			runReachabilityAnalysis(segmentStore);
		}
	}

	/** Prints the physical segments. */
	private void dumpBlockFileInfo(DiskSegmentStore segmentStore) throws StorageException {
		List<Long> segmentIds = segmentStore.listSegmentIds();
		System.out.println("Database contains " + segmentIds.size() + " physical segments");
		System.out.println();

		// One 8-byte buffer is reused for every segment; it holds the single long read from each
		// segment.
		ByteArraySlice rootBlockAddressBuffer = new ByteArraySlice(new byte[8]);
		for (long segmentId : segmentIds) {
			System.out.println("Physical segment " + segmentId);

			LogicalSegment logicalSegment = new LogicalSegment(segmentId, segmentStore);
			// offset of the stored root block address within the physical segment
			segmentStore.read(segmentId, 16777196L, rootBlockAddressBuffer);
			System.out.println("Contained logical segment with id " + logicalSegment.getLogicalSegmentId()
					+ " and version " + logicalSegment.getVersion() + " and root block address "
					+ rootBlockAddressBuffer.getLong(0));

			if (logicalSegment.isBroken()) {
				System.out.println("*** this is broken !!! ***");
			}

			dumpBlocks(logicalSegment, segmentStore);
			System.out.println();
		}

		System.out.println("Overall found " + sumBlockCount + " blocks with overall size of " + sumBlockSize
				+ " (est. free space: " + sumEstimatedFreeSize + ")");
		System.out.println();
	}

	/** Prints the blocks within the given segment. */
	private void dumpBlocks(LogicalSegment logicalSegment, DiskSegmentStore segmentStore) throws StorageException {
		System.out.println("Storing " + logicalSegment.getBlockCount() + " blocks of overall size "
				+ logicalSegment.getBlockSize() + " (estimated free: " + logicalSegment.getEstimatedFreeSpace() + ")");
		// These totals add up across all segments for the summary line printed after the loop.
		sumBlockCount += logicalSegment.getBlockCount();
		sumBlockSize += logicalSegment.getBlockSize();
		sumEstimatedFreeSize += logicalSegment.getEstimatedFreeSpace();

		System.out.println("Address area version: " + logicalSegment.getAddressAreaVersion() + " (using "
				+ getAreaName(logicalSegment) + " area)");

		IBlockCompressionLayer compressionLayer = TsdbConfig.BLOCK_COMPRESSION_LAYER
				.apply(new CompressionPerformanceData("Unused"));

		// A single cached block with a 4096-byte buffer is reused for every address; each block's
		// data is counted before the next address overwrites it.
		BlockCache blockCache = new BlockCache(10, null, new BlockCachePerformanceData());
		BlockCache.CachedBlock cachedBlock = blockCache.new CachedBlock(new ByteArraySlice(new byte[4096]));

		int malformedCount = 0;

		for (long address : logicalSegment.readStored5ByteAddresses(segmentStore)) {
			// Each stored 5-byte address encodes both the block length and its offset within the
			// segment.
			int length = BlockAddressUtils.getBlockLength(address);
			int offset = BlockAddressUtils.getSegmentOffset(address);

			try {
				compressionLayer.decompressAndReadChunkIntoBlock(cachedBlock, length,
						slice -> segmentStore.read(logicalSegment.getPhysicalSegmentId().getAsLong(), offset, slice));

				ByteArraySlice data = cachedBlock.accessData();
				// Blocks are assigned to a store by the store id found in the block itself, not by
				// following any tree.
				long storeId = BlockNodeBase.wrap(data).getStoreId();

				blocksByStoreId.inc(storeId);
				// The counted bytes are the length of the decompressed data, not the stored
				// length.
				bytesByStoreId.merge(storeId, (long) data.getLength(), Long::sum);
			} catch (Throwable t) {
				malformedCount++;
			}
		}

		System.out.println("Found " + malformedCount + " malformed blocks");
	}

	/** Returns the name of the address area in use. */
	private static String getAreaName(LogicalSegment logicalSegment) {
		if (logicalSegment.isFirstAddressAreaUsed()) {
			return "first";
		}
		return "second";
	}

	/** Runs the reachability analysis for the meta data store and the largest contained stores. */
	private void runReachabilityAnalysis(DiskSegmentStore segmentStore) throws StorageException {
		// set up all necessary components
		GlobalRootBlockBarrier globalBarrier = new GlobalRootBlockBarrier();
		IBlockAccessLayer blockLayer = new DiskBlockAccessLayer(segmentStore, 500,
				TsdbConfig.BLOCK_COMPRESSION_LAYER.apply(new CompressionPerformanceData("unused")), globalBarrier, RunnableWithException.empty(),
				new PerformanceLogWriterThread(baseDir));
		MetaDataStore metaStore = new MetaDataStore(blockLayer, globalBarrier);

		// analyze ...
		System.out.println("Reachability analysis");

		long superfluousBytes = 0;
		// Store id 0 is the meta data store; it is always analyzed first and filtered out of the
		// ranking below.
		superfluousBytes += runReachabilityAnalysis(blockLayer, metaStore, 0);

		int limit = 50;
		// Only the 50 stores with the most blocks found by the linear scan are analyzed, largest
		// first.
		for (long storeId : blocksByStoreId.getKeysByValueDescending().stream().filter(id -> id != 0).limit(limit)
				.toList()) {
			superfluousBytes += runReachabilityAnalysis(blockLayer, metaStore, storeId);
		}

		// One key is subtracted for the meta data store, which is counted apart from the limit.
		if ((blocksByStoreId.getKeys().size() - 1) > limit) {
			System.out.println("... omitted " + ((blocksByStoreId.getKeys().size() - 1) - limit) + " more stores");
		}

		System.out.println("Overall found " + superfluousBytes + " superfluous bytes");
		System.out.println();
	}

	/** Runs the reachability analysis for the given store. */
	private long runReachabilityAnalysis(IBlockAccessLayer blockLayer, MetaDataStore metaStore, long storeId)
			throws StorageException {
		OptionalLong rootBlockAddress = determineRootBlockAddress(blockLayer, metaStore, storeId);
		// Breadth-first traversal starting at the store's root block. A store id without root is a removed store,
		// whose blocks still lie in the segments: none of them is reachable.
		Queue<Long> toVisit = new LinkedList<>();
		rootBlockAddress.ifPresent(toVisit::add);

		int innerCount = 0;
		int leafCount = 0;

		long innerBytes = 0;
		long leafBytes = 0;

		while (!toVisit.isEmpty()) {
			long next = toVisit.remove();
			IBlockHandle handle = blockLayer.accessBlock(next);
			ByteArraySlice rawData = handle.accessData();
			BlockNodeBase wrapped = BlockNodeBase.wrap(rawData);

			// A block whose store id differs is neither counted nor expanded, so its children are
			// never visited.
			if (wrapped.getStoreId() == storeId) {
				if (wrapped.isInnerNode()) {
					innerCount++;
					innerBytes += rawData.getLength();

					toVisit.addAll(((BlockInnerNode) wrapped).getAllChildPointers());
				} else {
					leafCount++;
					leafBytes += rawData.getLength();
				}
			}

			// Every accessed handle is released, including blocks of other stores.
			handle.releaseBlock();
		}

		return printReachabilityResultsAndReturnSuperfluousByteCount(metaStore, storeId, innerCount, leafCount,
				innerBytes, leafBytes);
	}

	/** Returns the address of the root block for the store with the given store id, if the store was not removed. */
	private static OptionalLong determineRootBlockAddress(IBlockAccessLayer blockLayer, MetaDataStore metaStore,
			long storeId) throws StorageException {
		// The meta data store has no entry of its own in the meta store, so its root is recovered
		// from the block layer.
		if (storeId == 0) {
			return blockLayer.recoverMetaDataRootBlockAddress();
		}
		return metaStore.getRootBlockAddress(storeId);
	}

	/** Prints the given reachability results and returns the number of superfluous bytes. */
	private long printReachabilityResultsAndReturnSuperfluousByteCount(MetaDataStore metaStore, long storeId,
			int innerCount, int leafCount, long innerBytes, long leafBytes) throws StorageException {

		StringBuilder storeName = new StringBuilder("meta data table");
		// Only positive ids are looked up; id 0 keeps the fixed name "meta data table".
		if (storeId > 0) {
			// A removed store has no name any more.
			int[] compactName = metaStore.getTableName(storeId).orElse(new int[0]);
			storeName = new StringBuilder(compactName.length == 0 ? "removed store" : "");
			// The table name is stored as a sequence of ids, each resolved to a string and joined
			// with "/".
			for (int part : compactName) {
				// Base stores have the extension -1, which names no string.
				if (part < 0) {
					continue;
				}
				if (storeName.length() > 0) {
					storeName.append("/");
				}
				storeName.append(metaStore.idToString(part));
			}
		}

		System.out.println(storeName + " (id " + storeId + ")");
		System.out.println("  Linear scanning found " + blocksByStoreId.getValue(storeId) + " blocks ("
				+ bytesByStoreId.getOrDefault(storeId, 0L) + " bytes)");
		System.out.println("  Reachability found " + innerCount + " (" + innerBytes + " bytes) inner nodes and "
				+ leafCount + " (" + leafBytes + " bytes) leafs");

		// Superfluous bytes are the scanned bytes not reached from the root. For example, 10,000
		// scanned minus 4,000 inner and 5,000 leaf bytes gives 1,000. The result is negative if
		// reachability finds more than the scan did.
		long superfluousBytes = bytesByStoreId.getOrDefault(storeId, 0L) - innerBytes - leafBytes;
		System.out.println("  Superfluous bytes: " + superfluousBytes);

		return superfluousBytes;
	}
}
