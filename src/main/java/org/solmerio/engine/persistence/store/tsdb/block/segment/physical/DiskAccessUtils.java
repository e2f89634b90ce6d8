/*
 * Reads the stored segments straight from disk so that block trees can be walked outside the
 * normal write path. loadLatestLogicalSegments picks the newest logical segment for each logical
 * id. A BlockReadHelper is built from that map and first gathers every block address those
 * segments list. It then loads single blocks by reading, LZ4-decompressing and wrapping them. The
 * metadata walk and traverseBtree both load children through the helper and pass each node with
 * its depth to an IBlockNodeVisitor. Any problem with a block goes to the helper's error handler,
 * and that block comes back as null.
 */
package org.solmerio.engine.persistence.store.tsdb.block.segment.physical;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jpountz.lz4.LZ4Exception;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.compression.LZ4BlockCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegment;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.meta.MetaDataStore;
import org.solmerio.engine.persistence.store.tsdb.meta.TsdbConfig;
import org.solmerio.engine.persistence.store.tsdb.node.BlockInnerNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockLeafNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockNodeBase;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for reading data directly from disk */
public class DiskAccessUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @return A map of the newest {@link LogicalSegment} for each segment ID
	 */
	public static Map<Integer, LogicalSegment> loadLatestLogicalSegments(DiskSegmentStore diskSegmentStore) {
		Map<Integer, LogicalSegment> latestLogicalSegment = new HashMap<>();
		List<Long> segmentIds = diskSegmentStore.listSegmentIds();
		// Several physical segments can hold the same logical segment. For example, physical 3
		// with version 2 and physical 7 with version 4, both for logical 5, leave only physical 7
		// in the map.
		for (long segmentId : segmentIds) {
			LogicalSegment logicalSegment;
			try {
				logicalSegment = new LogicalSegment(segmentId, diskSegmentStore);
			} catch (StorageException e) {
				// We might just interfere with somebody writing the data...
				// So we just
				// skip such segments.
				LOGGER.warn("Skipped physical segment " + segmentId + " (max = " + Collections.max(segmentIds) +
						") due to storage exception. This might just indicate that not all data has arrived the disk yet. Message: " + e.getMessage(), e);
				// Collections.max cannot fail here, because the list holds at least the id being
				// processed.
				continue;
			}
			if (logicalSegment.isBroken()) {
				LOGGER.info("Ignoring broken logical segment stored in physical segment " + segmentId);
				continue;
			}
			int logicalSegmentId = logicalSegment.getLogicalSegmentId();
			// With >=, an equal version keeps the entry seen first. DiskSegmentStore lists ids in
			// ascending order, so on a tie the lower physical id wins.
			if (latestLogicalSegment.containsKey(logicalSegmentId) &&
					latestLogicalSegment.get(logicalSegmentId).getVersion() >= logicalSegment.getVersion()) {
				continue;
			}
			latestLogicalSegment.put(logicalSegmentId, logicalSegment);
		}
		return latestLogicalSegment;
	}

	/**
	 * Collects the addresses from only the newest segment of each logical id. Each stored 5-byte
	 * entry is completed with its logical segment id, so the set holds full addresses comparable
	 * with those that loadBlock receives.
	 */
	private static Set<Long> determineValidAddresses(Map<Integer, LogicalSegment> segmentsById, DiskSegmentStore diskSegmentStore) throws StorageException {
		Set<Long> allValidAddresses = new HashSet<>();
		for (LogicalSegment logicalSegment : segmentsById.values()) {
			List<Long> stored5ByteAddresses = logicalSegment.readStored5ByteAddresses(diskSegmentStore);
			allValidAddresses.addAll(CollectionUtils
					.map(stored5ByteAddresses,
							address -> BlockAddressUtils.complete5ByteDiskAddress(address, logicalSegment.getLogicalSegmentId())));
		}
		return allValidAddresses;
	}

	/**
	 * Walks the metadata tree below the given root and resolves each table name to the address of
	 * its root block.
	 */
	public static Map<String, Long> loadTableToRootBlockMappingFromMetaData(long metaDataRootBlockAddress,
			BlockReadHelper readHelper, IBlockNodeVisitor visitor) throws StorageException {
		Map<Long, Long> tableIdToRootBlock = new HashMap<>();
		Map<int[], Long> tableNameToTableId = new HashMap<>();
		Map<Integer, String> idToString = new HashMap<>();
		BlockNodeBase rootNode = readHelper.loadBlock(metaDataRootBlockAddress, "root block");
		// Name-to-ID, ID-to-root and string pool entries can sit in different leaves, so the maps are filled
		// by the full traversal and joined afterwards. A name with no root entry maps to null.
		loadTableToRootBlockMappingFromMetaData(rootNode, 0, readHelper, tableIdToRootBlock, tableNameToTableId,
				idToString, visitor);
		Map<String, Long> tableNameToRootBlock = new HashMap<>();
		for (Map.Entry<int[], Long> entry : tableNameToTableId.entrySet()) {
			// The parts of the name are ids of the string pool; base stores have the extension -1, which names no
			// string.
			String tableName = Arrays.stream(entry.getKey()).filter(part -> part >= 0).mapToObj(idToString::get)
					.collect(Collectors.joining("/"));
			// Example: a key holding ids [4, 9, -1], where 4 is "a" and 9 is "b", becomes the name
			// "a/b".
			tableNameToRootBlock.put(tableName, tableIdToRootBlock.get(entry.getValue()));
		}
		return tableNameToRootBlock;
	}

	/**
	 * Visits the node before its children, so the visitor sees the tree in pre-order, with the
	 * root at depth 0.
	 */
	private static void loadTableToRootBlockMappingFromMetaData(BlockNodeBase node, int nodeDepth,
			BlockReadHelper readHelper,
			Map<Long, Long> tableIdToRootBlock, Map<int[], Long> tableNameToTableId, Map<Integer, String> idToString,
			IBlockNodeVisitor visitor) throws StorageException {
		visitor.visit(node, nodeDepth);
		if (node instanceof BlockInnerNode) {
			for (long childAddress : ((BlockInnerNode) node).getAllChildPointers()) {
				loadTableToRootBlockMappingFromMetaData(readHelper.loadBlock(childAddress, "meta data"), nodeDepth + 1,
						readHelper, tableIdToRootBlock, tableNameToTableId, idToString, visitor);
			}
		}
		if (node instanceof BlockLeafNode) {
			((BlockLeafNode) node).getAllKeysValues().forEach((key, value) -> {
				if (MetaDataStore.isRootBlockKey(key)) {
					// Root block key: the table id is the long after the first byte, and the
					// value's first long is the root block address.
					tableIdToRootBlock.put(key.toSlice().getLong(1), value.getLong(0));
				} else if (MetaDataStore.isNameToIdKey(key)) {
					// The table name is the ints after the first byte.
					tableNameToTableId.put(key.toSlice().getInts(1, (key.getLength() - 1) / 4), value.getLong(0));
				} else if (MetaDataStore.isStringPoolKey(key)) {
					// A string pool key holds the string's id after the first byte, its value the string.
					idToString.put(key.toSlice().getInt(1), StringUtils.bytesToString(value.toNewArray()));
				}
			});
		}
	}

	/**
	 * The caller owns seenAddresses and can share it across several tables. A block reachable from
	 * more than one parent is then loaded and visited only once.
	 */
	public static void traverseBtree(long tableBlockAddress, int depth, BlockReadHelper readHelper,
			Set<Long> seenAddresses, IBlockNodeVisitor visitor) throws StorageException {
		// The address is recorded before loading, so an address that fails in loadBlock is also
		// reported only once.
		if (!seenAddresses.add(tableBlockAddress)) {
			return;
		}
		BlockNodeBase node = readHelper.loadBlock(tableBlockAddress, "table block");
		if (node == null) {
			return;
		}

		visitor.visit(node, depth);
		if (node instanceof BlockInnerNode) {
			for (long childAddress : ((BlockInnerNode) node).getAllChildPointers()) {
				traverseBtree(childAddress, depth + 1, readHelper, seenAddresses, visitor);
			}
		}
	}

	@FunctionalInterface
	public interface IBlockNodeVisitor {
		/**
		 * A visitor that does nothing, for callers that only need the traversal's checks.
		 */
		IBlockNodeVisitor EMPTY = (unused1, unused2) -> {
		};

		void visit(BlockNodeBase node, int depth);

		/**
		 * The combined visitor calls this visitor first and then other, with the same node and
		 * depth.
		 */
		default IBlockNodeVisitor then(IBlockNodeVisitor other) {
			return (node, depth) -> {
				visit(node, depth);
				other.visit(node, depth);
			};
		}
	}

	/**
	 * Holds one read buffer and one decompression buffer, which every call to loadBlock reuses.
	 */
	public static class BlockReadHelper {
		private final DiskSegmentStore diskSegmentStore;
		private final ConsumerWithException<String, StorageException> errorHandler;

		private final byte[] readBuffer = new byte[8192];
		/** The buffer for LZ4 decompression - reused across calls */
		private final byte[] decompressBuffer = new byte[4096];

		private final Set<Long> allValidAddresses;
		private final Map<Integer, LogicalSegment> segmentsById;

		public BlockReadHelper(Map<Integer, LogicalSegment> segmentsById,
				DiskSegmentStore diskSegmentStore, ConsumerWithException<String, StorageException> errorHandler)
				throws StorageException {
			this.segmentsById = segmentsById;
			this.diskSegmentStore = diskSegmentStore;
			this.errorHandler = errorHandler;

			// The valid address set is computed once, when the helper is built, so segments
			// written later are not known to it.
			this.allValidAddresses = DiskAccessUtils.determineValidAddresses(segmentsById, diskSegmentStore);

			// The configured compression layer is obtained by applying the config function to
			// placeholder performance data. If the layer is not LZ4, the error handler is told,
			// and construction goes on only if the handler does not throw.
			if (!(TsdbConfig.BLOCK_COMPRESSION_LAYER.apply(new CompressionPerformanceData("unused")) instanceof LZ4BlockCompressionLayer)) {
				errorHandler.accept("Only works for LZ4 compressed stores! Please disable consistency check!");
			}
		}

		private BlockNodeBase loadBlock(long blockAddress, String addressType) throws StorageException {
			// The address is checked in three steps: membership in the valid set, the existence of
			// its logical segment, and then decompression. Each step reports through the error
			// handler and returns null.
			if (!allValidAddresses.contains(blockAddress)) {
				errorHandler
						.accept(addressType + " address " + blockAddress + " is not a contained address!");
				return null;
			}
			// determine the path to the file for the corresponding logical
			// segment ID
			int logicalSegmentId = BlockAddressUtils.getLogicalSegmentId(blockAddress);
			LogicalSegment logicalSegment = segmentsById.get(logicalSegmentId);
			if (logicalSegment == null) {
				errorHandler.accept(addressType + " address " + blockAddress + " references logical segment "
						+ logicalSegmentId + " which does not exist!");
				return null;
			}

			// The on-disk length comes from the address itself, and only that many bytes of the
			// shared read buffer are filled.
			ByteArraySlice readSlice = new ByteArraySlice(readBuffer, 0,
					BlockAddressUtils.getBlockLength(blockAddress));
			diskSegmentStore.read(logicalSegment.getPhysicalSegmentId().orElseThrow(),
					BlockAddressUtils.getSegmentOffset(blockAddress), readSlice);
			// Example: leading bytes giving 500 mean that 500 bytes are decompressed into the
			// start of decompressBuffer.
			int finalLength = readSlice.get2ByteInt(0); // for lz4 the first two bytes hold the length of the
														// payload

			try {
				// we skip the first two bytes reserved for the compressed length (see
				// LZ4BlockCompressionLayer implementation)
				LZ4BlockCompressionLayer.DECOMPRESSOR.decompress(readBuffer, 2, decompressBuffer, 0, finalLength);
			} catch (LZ4Exception e) {
				errorHandler.accept(addressType + " address " + blockAddress + " points to a block that can not " +
						"be decompressed: " + e.getMessage());
				return null;
			}

			// The slice passed to wrap points into the reused decompressBuffer rather than into a
			// fresh array.
			return BlockNodeBase.wrap(new ByteArraySlice(decompressBuffer, 0, finalLength));
		}
	}
}
