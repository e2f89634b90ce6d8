/*
 * Opens a TSDB directory and prints diagnostics in three passes. The first is a linear scan: each
 * physical segment's stored block addresses are decompressed and tallied into per-store block and
 * byte counters. The second walks each store's block tree from its root and compares reachable
 * bytes with the scanned bytes. The third summarises the big value file. The scan counters are
 * shared state that the reachability pass reads, so run must call the scan first.
 */
package org.solmerio.engine.persistence.store.tsdb.debug;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Queue;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.DiskBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockHandle;
import org.solmerio.engine.persistence.store.tsdb.block.compression.IBlockCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegment;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.DiskSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.meta.MetaDataStore;
import org.solmerio.engine.persistence.store.tsdb.meta.TsdbConfig;
import org.solmerio.engine.persistence.store.tsdb.node.BlockInnerNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockNodeBase;
import org.solmerio.engine.persistence.store.tsdb.node.GlobalRootBlockBarrier;
import org.solmerio.engine.persistence.store.tsdb.perf.BigValuePerformanceData;
import org.solmerio.engine.persistence.store.tsdb.perf.BlockCachePerformanceData;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.engine.persistence.store.tsdb.perf.PerformanceLogWriterThread;
import org.solmerio.engine.persistence.store.tsdb.value.BigValueLocation;
import org.solmerio.engine.persistence.store.tsdb.value.TsdbBigValueStore;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * A command line analyzer for TSDBs. This tool takes a directory containing a
 * TSDB as command line parameter, uses a {@link DiskSegmentStore} to read the
 * block files and performs some general analyses.
 */
public class TsdbAnalyzer {

	/** The base directory. */
	private final File baseDir;

	/** Overall block count. */
	private long sumBlockCount = 0;

	/** Overall block aggregation size. */
	private long sumBlockSize = 0;

	/** Overall estimated free space. */
	private long sumEstimatedFreeSize = 0;

	/** Map from (table) store id to number of blocks. */
	private final CounterSet<Long> blocksByStoreId = new CounterSet<>();

	/** Map from (table) store id to number of block bytes. */
	private final Map<Long, Long> bytesByStoreId = new HashMap<>();

	/** Main method. */
	public static void main(String[] args) throws StorageException {
		// Exactly one argument, the database directory, is required; otherwise a usage line goes
		// to stderr and nothing is analysed.
		if (args.length != 1) {
			System.err.println("Please provide directory containing a TSDB as command line argument!");
			return;
		}
		new TsdbAnalyzer(args[0]).run();
	}

	/** Constructor. */
	private TsdbAnalyzer(String dir) {
		baseDir = new File(dir);
	}

	private void run() throws StorageException {

		// The segment store is closed after both block passes. The value file is read afterwards
		// through its own store on the same directory.
		try (DiskSegmentStore segmentStore = new DiskSegmentStore(baseDir)) {
			// Must precede the reachability pass, because it fills blocksByStoreId and
			// bytesByStoreId, which choose the stores to walk and supply their scanned byte
			// counts.
			dumpBlockFileInfo(segmentStore);
			runReachabilityAnalysis(segmentStore);
		}
		dumpValueFileInfo();
	}

	/** Dumps general information about the block segments. */
	private void dumpBlockFileInfo(DiskSegmentStore segmentStore) throws StorageException {
		List<Long> segmentIds = segmentStore.listSegmentIds();
		System.out.println("Database contains " + segmentIds.size() + " physical segments");
		System.out.println();

		for (long segmentId : segmentIds) {
			System.out.println("Physical segment " + segmentId);
			LogicalSegment logicalSegment = new LogicalSegment(segmentId, segmentStore);
			System.out.println("Contained logical segment with id " + logicalSegment.getLogicalSegmentId()
					+ " and version " + logicalSegment.getVersion());
			// A broken segment is only flagged; its blocks are still scanned below.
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

	/** Dumps infos about the blocks. */
	private void dumpBlocks(LogicalSegment logicalSegment, DiskSegmentStore segmentStore) throws StorageException {
		System.out
				.println("Storing " + logicalSegment.getBlockCount() + " blocks of overall size "
						+ logicalSegment.getBlockSize() + " (estimated free: "
						+ logicalSegment.getEstimatedFreeSpace() + ")");

		// Running totals across all segments, printed once by dumpBlockFileInfo after its loop.
		sumBlockCount += logicalSegment.getBlockCount();
		sumBlockSize += logicalSegment.getBlockSize();
		sumEstimatedFreeSize += logicalSegment.getEstimatedFreeSpace();

		System.out.println("Address area version: " + logicalSegment.getAddressAreaVersion() + " (using "
				+ getAreaName(logicalSegment) + " area)");

		IBlockCompressionLayer compressionLayer = TsdbConfig.BLOCK_COMPRESSION_LAYER
				.apply(new CompressionPerformanceData("Unused"));
		// A single cached block with a 4096-byte slice is created once and reused as the
		// decompression target for every address in the loop.
		BlockCache blockCache = new BlockCache(10, null, new BlockCachePerformanceData());
		BlockCache.CachedBlock cachedBlock = blockCache.new CachedBlock(new ByteArraySlice(new byte[4096]));
		int malformedCount = 0;
		// Each stored address packs a block length and a segment offset, which BlockAddressUtils
		// splits apart.
		for (long address : logicalSegment.readStored5ByteAddresses(segmentStore)) {
			int length = BlockAddressUtils.getBlockLength(address);
			int offset = BlockAddressUtils.getSegmentOffset(address);

			try {
				// Reads length bytes at offset from this segment's physical file and decompresses
				// them into the reused cached block.
				compressionLayer.decompressAndReadChunkIntoBlock(cachedBlock, length,
						slice -> segmentStore.read(logicalSegment.getPhysicalSegmentId().getAsLong(), offset, slice));
				ByteArraySlice data = cachedBlock.accessData();

				long storeId = BlockNodeBase.wrap(data).getStoreId();
				blocksByStoreId.inc(storeId);
				// Sums decompressed lengths per store, so blocks of 4096 and 1024 bytes for store
				// 7 give 5120.
				bytesByStoreId.merge(storeId, (long) data.getLength(), Long::sum);
			} catch (Throwable t) {
				malformedCount++;
			}
		}

		System.out.println("Found " + malformedCount + " malformed blocks");
	}

	/** Returns the name of the address area used. */
	private String getAreaName(LogicalSegment logicalSegment) {
		if (logicalSegment.isFirstAddressAreaUsed()) {
			return "first";
		}
		return "second";
	}

	/** Performs a reachability analysis. */
	private void runReachabilityAnalysis(DiskSegmentStore segmentStore) throws StorageException {
		GlobalRootBlockBarrier globalBarrier = new GlobalRootBlockBarrier();
		IBlockAccessLayer blockLayer = new DiskBlockAccessLayer(segmentStore, 500, TsdbConfig.BLOCK_COMPRESSION_LAYER.apply(new CompressionPerformanceData("unused")), globalBarrier, RunnableWithException.empty(), new PerformanceLogWriterThread(baseDir));
		MetaDataStore metaStore = new MetaDataStore(blockLayer, globalBarrier);

		System.out.println("Reachability analysis");
		// Store id 0, the meta data table, is walked first; its root comes from the block layer
		// rather than from metaStore.
		long superfluousBytes = runReachabilityAnalysis(blockLayer, metaStore, 0);

		int limit = 50;
		// Then the other stores, largest block count first, with id 0 excluded and at most limit
		// of them.
		for (long storeId : blocksByStoreId.getKeysByValueDescending().stream().filter(id -> id != 0)
				.limit(limit).collect(Collectors.toList())) {
			superfluousBytes += runReachabilityAnalysis(blockLayer, metaStore, storeId);
		}

		// The minus one discounts id 0, so with 53 scanned store ids, 52 are ordinary stores and 2
		// are reported as omitted.
		if (blocksByStoreId.getKeys().size() - 1 > limit) {
			System.out.println("... omitted " + (blocksByStoreId.getKeys().size() - 1 - limit) + " more stores");
		}

		System.out.println("Overall found " + superfluousBytes + " superfluous bytes");
		System.out.println();
	}

	/**
	 * Traverses all blocks reachable from the root of the given store and returns
	 * the number of superfluous bytes.
	 */
	private long runReachabilityAnalysis(IBlockAccessLayer blockLayer, MetaDataStore metaStore, long storeId)
			throws StorageException {
		OptionalLong rootBlockAddress = determineRootBlockAddress(blockLayer, metaStore, storeId);

		// Breadth-first walk without a visited set, so a block reached through two parents is
		// counted twice. A store id without root is a removed store: none of its blocks is reachable.
		Queue<Long> toVisit = new LinkedList<>();
		// With no root the queue stays empty, all counts stay zero, and every scanned byte of the
		// store ends up superfluous.
		rootBlockAddress.ifPresent(toVisit::add);

		int innerCount = 0, leafCount = 0;
		long innerBytes = 0, leafBytes = 0;
		while (!toVisit.isEmpty()) {
			long next = toVisit.remove();
			IBlockHandle handle = blockLayer.accessBlock(next);
			ByteArraySlice rawData = handle.accessData();
			BlockNodeBase wrapped = BlockNodeBase.wrap(rawData);

			// Only blocks carrying this store id are counted and expanded; a block with another id
			// ends its branch, and its children are not queued.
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

			// The child pointers were already copied into the queue, so the handle can be released
			// before the next block is accessed.
			handle.releaseBlock();
		}

		return printReachabilityResultsAndReturnSuperFluousByteCount(metaStore, storeId, innerCount, leafCount,
				innerBytes, leafBytes);
	}

	private OptionalLong determineRootBlockAddress(IBlockAccessLayer blockLayer, MetaDataStore metaStore,
			long storeId) throws StorageException {
		// root of meta data store does not come from meta data store !
		if (storeId == 0) {
			// Recovered directly from the block layer, since metaStore cannot hold its own root.
			return blockLayer.recoverMetaDataRootBlockAddress();
		}

		return metaStore.getRootBlockAddress(storeId);
	}

	private long printReachabilityResultsAndReturnSuperFluousByteCount(MetaDataStore metaStore, long storeId,
			int innerCount, int leafCount, long innerBytes, long leafBytes) throws StorageException {
		String storeName = "meta data table";
		// Id 0 keeps the name "meta data table".
		if (storeId > 0) {
			List<String> nameParts = new ArrayList<>();
			// A removed store has no name any more.
			for (int part : metaStore.getTableName(storeId).orElse(new int[0])) {
				// Base stores have the extension -1, which names no string.
				if (part >= 0) {
					// Each non-negative part is an id that metaStore maps back to a string.
					nameParts.add(metaStore.idToString(part));
				}
			}
			// Parts 3, 8 and -1 give two strings joined with a slash. If no part yields a string,
			// the store is reported as removed.
			storeName = nameParts.isEmpty() ? "removed store" : String.join("/", nameParts);
		}
		System.out.println(storeName + " (id " + storeId + ")");
		System.out.println("  Linear scanning found " + blocksByStoreId.getValue(storeId) + " blocks ("
				+ bytesByStoreId.getOrDefault(storeId, 0L) + " bytes)");
		System.out.println("  Reachability found " + innerCount + " (" + innerBytes + " bytes) inner nodes and "
				+ leafCount + " (" + leafBytes + " bytes) leafs");

		// Scanned bytes minus reachable bytes: 10000 scanned with 6000 inner and 2000 leaf bytes
		// gives 2000. The result goes negative when the walk counts a shared block more than once.
		long superfluousBytes = bytesByStoreId.getOrDefault(storeId, 0L) - innerBytes - leafBytes;
		System.out.println("  Superfluous bytes: " + superfluousBytes);

		return superfluousBytes;
	}

	/** Dumps info about the value file. */
	private void dumpValueFileInfo() throws StorageException {
		// Opened on the same directory with the value compression layer and closed when the
		// summary is done.
		try (TsdbBigValueStore valueStore = new TsdbBigValueStore(baseDir, 100,
				TsdbConfig.VALUE_COMPRESSION_LAYER.apply(new CompressionPerformanceData("Unused")),
				new BigValuePerformanceData())) {

			int entryCount = 0;
			long overallKeySize = 0;
			long overallValueSize = 0;

			// each entry has a header of 24 bytes
			for (BigValueLocation location : valueStore.getAllLocations().stream().map(Map.Entry::getValue).toList()) {
				entryCount++;
				// For example, data starting at 1000 and the value at 1064 leaves 64 − 24 = 40 key
				// bytes.
				overallKeySize += location.getValueStartOffset() - location.getDataStartOffset() - 24;
				// Only the compressed length is summed, so this is on-disk size, not the
				// decompressed value size.
				overallValueSize += location.getCompressedValueLength();
			}

			System.out.println("Big Value Store: ");
			System.out.println("  Entries: " + entryCount);
			System.out.println("  Overhead for headers: " + (entryCount * 24));
			System.out.println("  Key size: " + overallKeySize);
			System.out.println("  Value size: " + overallValueSize);
		}
	}

}
