/*
 * Serves metric lookups for one kind of path from a named metric directory index and a schema
 * retriever. Single entries go through the entry retriever. A subclass that overrides the
 * retriever, as the test strategy does, therefore also changes getMetricDirectoryEntry and the
 * history built from it. The history walks the commits between two points, reads the entry at each
 * one and keeps only values that changed.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSchemaRetriever;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Reads metrics from a metric directory index of the given name, with the schema of the given schema retriever. The
 * directory holds an entry per element and per container; the entries of containers also hold the values of their
 * direct children.
 */
public class IndexBasedMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	/** The name of the metric directory index. */
	private final String directoryIndexName;

	/** The retriever of the metric schema. */
	private final IMetricSchemaRetriever schemaRetriever;

	/** The storage system of the project. */
	protected final ProjectStorageSystem projectStorageSystem;

	/** Constructor. */
	public IndexBasedMetricRetrievalStrategy(String directoryIndexName, IMetricSchemaRetriever schemaRetriever,
			ProjectStorageSystem projectStorageSystem) {
		this.directoryIndexName = directoryIndexName;
		this.schemaRetriever = schemaRetriever;
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return schemaRetriever.getPublicMetricSchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccessOption)
			throws StorageException {
		return schemaRetriever.getPublicMetricSchema(historyAccessOption);
	}

	@Override
	public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, directoryIndexName,
				historyAccessOption);
	}

	@Override
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getMetricDirectoryEntryRetriever(historyAccessOption).getMetricDirectoryEntry(uniformPath.toString());
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openMetricDirectoryIndex(historyAccessOption).getMetricDirectoryEntriesForUniformPathPrefixes(uniformPaths);
	}

	@Override
	public IMetricDirectoryEntryRetriever getMetricDirectoryEntryRetriever(HistoryAccessOption historyAccessOption) {
		// The lambda reopens the index on every lookup, using the history option captured here.
		return uniformPath -> openMetricDirectoryIndex(historyAccessOption).getMetricDirectoryEntry(uniformPath);
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor startCommit,
			CommitDescriptor endCommit) throws StorageException {
		// The commit index is opened with a null history option. The history is requested from the
		// end commit back to the start commit's timestamp.
		List<ParentedCommitDescriptor> commits = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null)
				.getCommitHistory(endCommit, startCommit.getTimestamp());
		// The list is copied before sorting, so the list from the index is not changed; the sort
		// uses the commits' natural order.
		List<CommitDescriptor> ordered = new ArrayList<>(commits);
		Collections.sort(ordered);
		List<TrendEntry<Object[]>> history = new ArrayList<>();
		Object[] previousValues = null;
		for (CommitDescriptor commit : ordered) {
			// The start commit and any commit outside the range are dropped, even if the index
			// returns them.
			if (commit.getTimestamp() <= startCommit.getTimestamp() || commit.getTimestamp() > endCommit.getTimestamp()) {
				continue;
			}
			MetricDirectoryEntry entry = getMetricDirectoryEntry(uniformPath,
					IndexUtils.createReadHistoryAccessOption(commit));
			// The first entry found is always kept, since previousValues starts as null, and a
			// missing entry does not reset it. For example, values [3], [3], none, [3], [5] give
			// entries only at the first and last of these commits.
			if (entry == null || entry.getValues() == null || Arrays.equals(entry.getValues(), previousValues)) {
				continue;
			}
			previousValues = entry.getValues();
			history.add(new TrendEntry<>(commit.getTimestamp(), previousValues));
		}
		// The result is empty when the path has no entry in the range.
		return history;
	}
}
