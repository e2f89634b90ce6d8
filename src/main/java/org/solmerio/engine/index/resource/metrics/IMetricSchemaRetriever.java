package org.solmerio.engine.index.resource.metrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Retriever for the {@link MetricDirectorySchema}.
 */
public interface IMetricSchemaRetriever {

	/**
	 * Returns the full metric directory schema.
	 */
	MetricDirectorySchema getFullMetricSchema(HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Returns the full metric directory schema, read from the unbranched head.
	 */
	default MetricDirectorySchema getFullMetricSchema() throws StorageException {
		// All no-argument variants read the unbranched head.
		return getFullMetricSchema(HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * Returns the metric directory schema of the hidden metrics.
	 */
	default MetricDirectorySchema getHiddenMetricSchema(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Hidden and public schemas are extracted from the full schema for the same history access
		// option, so they share whatever caching the full-schema lookup has.
		return getFullMetricSchema(historyAccessOption).extractHiddenSchema();
	}

	/**
	 * Returns the metric directory schema of the hidden metrics, read from the
	 * unbranched head.
	 */
	default MetricDirectorySchema getHiddenMetricSchema() throws StorageException {
		return getHiddenMetricSchema(HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * Returns the metric directory schema of the public metrics.
	 */
	default MetricDirectorySchema getPublicMetricSchema(HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getFullMetricSchema(historyAccessOption).extractPublicSchema();
	}

	/**
	 * Returns the metric directory schema of the public metrics, read from the
	 * unbranched head.
	 */
	default MetricDirectorySchema getPublicMetricSchema() throws StorageException {
		return getPublicMetricSchema(HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * A {@link IMetricSchemaRetriever} which loads the full {@link MetricDirectorySchema}
	 * from the {@link MetricSchemaIndex} if needed and caches it.
	 */
	class IndexBasedMetricSchemaRetriever implements IMetricSchemaRetriever {

		/** The name of the {@link MetricSchemaIndex} to open. */
		private final String indexName;

		/** The {@link ProjectStorageSystem} used to open the correct {@link MetricSchemaIndex}. */
		private final ProjectStorageSystem projectStorageSystem;

		/** Map to cache loaded instances of {@link MetricDirectorySchema}. */
		private final ConcurrentMap<HistoryAccessOption, MetricDirectorySchema> fullSchemas = new ConcurrentHashMap<>();

		/**
		 * Creates a metric schema retriever loading the {@link MetricDirectorySchema} from the
		 * {@link MetricSchemaIndex} in the {@link ProjectStorageSystem}.
		 */
		public IndexBasedMetricSchemaRetriever(String indexName, ProjectStorageSystem projectStorageSystem) {
			// Both arguments must be non-null; checking them here means the lazy load cannot meet
			// a null later.
			CCSMAssert.isNotNull(indexName);
			CCSMAssert.isNotNull(projectStorageSystem);

			this.indexName = indexName;
			this.projectStorageSystem = projectStorageSystem;
		}

		/** {@inheritDoc} */
		@Override
		public MetricDirectorySchema getFullMetricSchema(HistoryAccessOption historyAccessOption)
				throws StorageException {

			// The index is loaded once per distinct HistoryAccessOption, matched by equals and
			// hashCode. Entries are never removed, so every later call with an equal option
			// returns the cached schema.
			MetricDirectorySchema result = CollectionUtils.computeIfAbsentWithException(fullSchemas,
					historyAccessOption, (historyAccessOption2) -> projectStorageSystem
							.openProjectIndex(MetricSchemaIndex.class, indexName, historyAccessOption2)
							.getFullSchema());

			// Callers may rely on a non-null result.
			CCSMAssert.isNotNull(result, "Assuming that the schema returned for an index is never null.");
			return result;
		}
	}

	/**
	 * A {@link IMetricSchemaRetriever} which returns an empty schema.
	 */
	final class EmptySchemaRetriever implements IMetricSchemaRetriever {

		@Override
		public MetricDirectorySchema getFullMetricSchema(HistoryAccessOption historyAccessOption) {
			// The same EMPTY schema is returned for every history access option, and the hidden
			// and public schemas are extracted from it.
			return MetricDirectorySchema.EMPTY;
		}
	}
}
