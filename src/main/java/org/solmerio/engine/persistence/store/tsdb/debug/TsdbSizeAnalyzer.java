/*
 * Measures how much space a TSDB directory takes, first by summing on-disk file sizes by extension
 * and then by walking the B+ tree of every table reachable from the meta data root. run calls the
 * disk pass before the block pass. The block pass loads the latest logical segments, recovers the
 * meta data root address, reads the table-to-root mapping and traverses each table's tree with a
 * NodeStatistics visitor, passing one set of seen addresses to every traversal. Per-table results
 * are sorted by size and printed as samples from the small, median and large end.
 */
package org.solmerio.engine.persistence.store.tsdb.debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegment;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegmentManager;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.DiskAccessUtils;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.DiskSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.node.BlockInnerNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockLeafNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockNodeBase;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Analyzes the size of a file based database. */
@SuppressWarnings("javadoc")
public class TsdbSizeAnalyzer extends TsdbAnalyzerBase {

	/** Used to extract a timestamp from table names. */
	private static final Pattern TIMESTAMP_EXTRACTION_PATTERN = Pattern.compile("::(\\d+)$");

	/** Constructor. */
	private TsdbSizeAnalyzer(String dir) {
		super(dir);
	}

	/** Main method. */
	public static void main(String[] args) throws Exception {
		new TsdbSizeAnalyzer(checkArgsAndReturnBaseDir(args)).run();
	}

	/** Runs the analysis. */
	private void run() throws Exception {
		runDiskSizeAnalysis();
		runBlockAnalysis();
	}

	/** Performs an analysis of sizes on disk. */
	private void runDiskSizeAnalysis() throws IOException {
		// listFiles yields null when the base directory is missing or cannot be listed, which is
		// reported as an IOException.
		File[] files = baseDir.listFiles();
		if (files == null) {
			throw new IOException("Directory does not exist: " + baseDir);
		}

		int blockFileCount = 0;
		long blockFileSize = 0;

		int valueFileCount = 0;
		long valueFileSize = 0;

		for (File file : files) {
			String extension = FileSystemUtils.getFileExtension(file);

			// Files with a null extension are skipped, and only "val" and "blk" files are counted;
			// every other extension falls through to the empty default.
			if (extension != null) {
				switch (extension) {
				case "val" -> {
					valueFileCount++;
					valueFileSize += file.length();
				}
				case "blk" -> {
					blockFileCount++;
					blockFileSize += file.length();
				}
				default -> {
					// nothing to do
				}
				}
			}
		}

		System.out.println("Disk usage:");
		System.out.println(
				"  Block files: " + formatSize(blockFileSize) + " bytes in " + blockFileCount + " files");
		System.out
				.println("  Value files: " + formatSize(valueFileSize) + " bytes in " + valueFileCount + " files");
	}

	/** Performs an analysis of sizes by block types. */
	private void runBlockAnalysis() throws StorageException {
		try (DiskSegmentStore segmentStore = new DiskSegmentStore(baseDir)) {
			Map<Integer, LogicalSegment> latestLogicalSegmentById = DiskAccessUtils
					.loadLatestLogicalSegments(segmentStore);
			// With no logical segments there is nothing to traverse, so the block pass returns
			// without printing anything.
			if (latestLogicalSegmentById.isEmpty()) {
				return;
			}

			OptionalLong rootBlockAddress = LogicalSegmentManager
					.recoverMetaDataRootBlockAddress(latestLogicalSegmentById.values(), segmentStore);
			// Without a meta data root no table can be located, so this is also a silent return.
			if (rootBlockAddress.isEmpty()) {
				return;
			}

			// Errors ending in "is not a contained address!" are only logged to stderr so the
			// traversal continues past that block; any other error is thrown as a StorageException
			// and ends the analysis.
			DiskAccessUtils.BlockReadHelper readHelper = new DiskAccessUtils.BlockReadHelper(latestLogicalSegmentById,
					segmentStore, error -> {
						if (error.endsWith("is not a contained address!")) {
							System.err.println("Skipping invalid block: " + error);
						} else {
							throw new StorageException(error);
						}
					});
			runBlockAnalysis(rootBlockAddress.getAsLong(), readHelper);
		}
	}

	/** Performs a block analysis. */
	static private void runBlockAnalysis(long rootBlockAddress, DiskAccessUtils.BlockReadHelper readHelper)
			throws StorageException {
		// Collects the nodes of the meta data tree while the table mapping is read from it.
		NodeStatistics metaDataStatistics = new NodeStatistics("Meta data");
		Map<String, Long> tableToRootBlock = DiskAccessUtils.loadTableToRootBlockMappingFromMetaData(rootBlockAddress,
				readHelper, metaDataStatistics);
		System.out.println("Found " + formatSize(tableToRootBlock.size()) + " tables");
		System.out.println(metaDataStatistics);

		// Names are ordered by the digits after a trailing "::", e.g. "a::42" comes before
		// "b::100"; names without that suffix count as 0 and come first.
		List<String> tableNames = new ArrayList<>(tableToRootBlock.keySet());
		// sort by timestamp
		tableNames.sort(Comparator.comparingLong(TsdbSizeAnalyzer::extractTimestamp));

		// A single set is shared across all tables rather than created per table.
		Set<Long> seenAddresses = new HashSet<>();
		List<NodeStatistics> tableStatistics = new ArrayList<>();
		NodeStatistics globalStatistics = new NodeStatistics("Overall statistics");

		int count = 0;
		for (String tableName : tableNames) {
			NodeStatistics statistics = new NodeStatistics(tableName);
			DiskAccessUtils.traverseBtree(tableToRootBlock.get(tableName), 0, readHelper, seenAddresses,
					statistics.then(globalStatistics));

			tableStatistics.add(statistics);

			// Progress is printed at every 10,000th table, e.g. after 10000 and 20000.
			count++;
			if ((count % 10_000) == 0) {
				System.out.println("Processed " + count + " out of " + tableNames.size() + " tables");
			}
		}

		System.out.println();
		System.out.println(globalStatistics);

		printTableStatistics(tableStatistics);
	}

	/** Prints statistics about individual tables. */
	private static void printTableStatistics(List<NodeStatistics> tableStatistics) {
		// Ascending by inner plus leaf bytes, so the empty tables form a prefix that the following
		// loops skip.
		tableStatistics.sort(Comparator.comparingLong(NodeStatistics::getOverallSize));

		int start = 0;
		while (start < tableStatistics.size() && tableStatistics.get(start).getOverallSize() == 0) {
			start++;
		}
		System.out.println("Skipping " + start + " tables with no data\n");

		int emptyCount = start;
		// Tables of 1 to 8 bytes count as holding only an empty root block.
		while (start < tableStatistics.size() && tableStatistics.get(start).getOverallSize() <= 8) {
			start++;
		}
		System.out.println("Skipping " + (start - emptyCount) + " tables with only empty root block\n");

		for (int i = start; i < start + 10 && i < tableStatistics.size(); i++) {
			System.out.println(tableStatistics.get(i));
		}
		System.out.println("  [...]\n");

		// The median window covers up to ten indices from median - 5, but never starts before
		// start + 10, so the smallest ten are not printed again; e.g. 100 tables with start 3 give
		// indices 45 to 54.
		int median = tableStatistics.size() / 2;
		for (int i = Math.max(start + 10, median - 5); i < median + 5 && i < tableStatistics.size(); i++) {
			System.out.println(tableStatistics.get(i));
		}
		System.out.println("  [...]\n");

		// Prints the ten largest tables, again starting no earlier than start + 10.
		for (int i = Math.max(start + 10, tableStatistics.size() - 10); i < tableStatistics.size(); i++) {
			System.out.println(tableStatistics.get(i));
		}
	}

	/** Extract the timestamp from the given table name. */
	private static long extractTimestamp(String tableName) {
		Matcher matcher = TIMESTAMP_EXTRACTION_PATTERN.matcher(tableName);
		// The "$" anchor means only digits at the very end after "::" are taken; anything else
		// yields 0.
		if (matcher.find()) {
			return Long.parseLong(matcher.group(1));
		}
		return 0L;
	}

	/** Collects and outputs node statistics for tree traversals. */
	private static class NodeStatistics implements DiskAccessUtils.IBlockNodeVisitor {

		private final String name;

		/**
		 * Deepest tree depth passed to visit.
		 */
		private int maxDepth = 0;

		private final NodeTypeStatistics<BlockInnerNode> innerNodeStatistics = new NodeTypeStatistics<>();

		private final NodeTypeStatistics<BlockLeafNode> leafNodeStatistics = new NodeTypeStatistics<>();

		private NodeStatistics(String name) {
			this.name = name;
		}

		@Override
		public void visit(BlockNodeBase node, int treeDepth) {
			// Nodes that are neither inner nor leaf nodes only affect the depth, not the size
			// figures.
			maxDepth = Math.max(maxDepth, treeDepth);
			if (node instanceof BlockInnerNode innerNode) {
				innerNodeStatistics.update(innerNode);
			} else if (node instanceof BlockLeafNode leafNode) {
				leafNodeStatistics.update(leafNode);
			}
		}

		/** Returns the overall size. */
		private long getOverallSize() {
			// Sum of the slice lengths of all visited inner and leaf nodes, in bytes.
			return innerNodeStatistics.nodeSizeSum + leafNodeStatistics.nodeSizeSum;
		}

		@Override
		public String toString() {
			return name + ":\n" //
					+ "  Tree depth: " + maxDepth + "\n" //
					+ "  Inner nodes: " + innerNodeStatistics + "\n" //
					+ "  Leaf nodes:  " + leafNodeStatistics + "\n";
		}
	}

	/** Collects and outputs statistics for one node type. */
	private static class NodeTypeStatistics<T extends BlockNodeBase> {

		private int nodeCount = 0;

		private long nodeSizeSum = 0;

		private void update(T node) {
			nodeCount++;
			nodeSizeSum += node.getSlice().getLength();
		}

		@Override
		public String toString() {
			// Dividing by at least 1 makes zero nodes print an average of 0.0 instead of NaN; 10
			// bytes in 3 nodes print 3.3.
			return formatSize(nodeSizeSum) + " bytes in " + formatSize(nodeCount) + " nodes (average: "
					+ formatFraction(((double) nodeSizeSum) / Math.max(1, nodeCount)) + " bytes)";
		}
	}
}
