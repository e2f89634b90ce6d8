package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Reads the metrics of one kind of uniform path (code, test executions, non-code, ...) from the metric directory and
 * schema indexes that hold them. Obtained from {@link MetricRetrievalStrategyFactory}.
 */
public interface IMetricRetrievalStrategy {

	/** Returns the schema of the (public) metrics, read from the unbranched head. */
	MetricDirectorySchema getMetricDirectorySchema() throws StorageException;

	/** Returns the schema of the (public) metrics at the given point in history. */
	MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccessOption) throws StorageException;

	/** Opens the metric directory index. */
	MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns the entry of the given path (directory or file) or <code>null</code> if there is none. */
	@Nullable
	MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/** Returns the directory entries at and below the given path prefixes. */
	List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns a retriever of entries at the given point in history. */
	IMetricDirectoryEntryRetriever getMetricDirectoryEntryRetriever(HistoryAccessOption historyAccessOption);

	/**
	 * Returns the metric values of the path at each commit from the start (exclusive) to the end (inclusive) at which
	 * they changed, ordered by time.
	 */
	List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor startCommit,
			CommitDescriptor endCommit) throws StorageException;
}
