package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index holding a metric schema: the {@link MetricDirectorySchema} of a metric directory and the
 * {@link IMetricSource}s that fill its entries, index for index. The project keeps its code metric schema under
 * "metric-schema"; further instances hold the schemas of other metric kinds.
 */
@Index(name = "(dynamic)", options = { EStorageOption.BRANCHED }, valueClasses = { MetricDirectorySchema.class,
		ArrayList.class })
public class MetricSchemaIndex extends ProjectIndexWithDynamicNameBase implements IProjectIndexWithDynamicName {

	/** The key of the schema. */
	private static final String SCHEMA_KEY = "schema";

	/** The key of the metric sources. */
	private static final String METRIC_SOURCES_KEY = "metric-sources";

	/** Constructor. */
	public MetricSchemaIndex(IStore store) {
		super(store);
	}

	/** Stores the schema. */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		store.putWithString(SCHEMA_KEY, StorageUtils.serialize(schema));
	}

	/** Returns the complete schema, hidden entries included; the empty schema if none is stored. */
	public MetricDirectorySchema getFullSchema() throws StorageException {
		byte[] value = store.getWithString(SCHEMA_KEY);
		if (value == null) {
			return MetricDirectorySchema.EMPTY;
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the schema without its hidden entries. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		return getFullSchema().extractPublicSchema();
	}

	/** Returns the public schema if asked for, else the complete schema (one entry for each metric source). */
	public MetricDirectorySchema getSchema(boolean publicOnly) throws StorageException {
		if (publicOnly) {
			return getPublicSchema();
		}
		return getFullSchema();
	}

	/** Stores the metric sources, one for each entry of the complete schema. */
	public void setMetricSources(List<IMetricSource> metricSources) throws StorageException {
		store.putWithString(METRIC_SOURCES_KEY, StorageUtils.serialize(new ArrayList<>(metricSources)));
	}

	/** Returns the metric sources, one for each entry of the complete schema; empty if none are stored. */
	public List<IMetricSource> getMetricSources() throws StorageException {
		byte[] value = store.getWithString(METRIC_SOURCES_KEY);
		if (value == null) {
			return new ArrayList<>();
		}
		return StorageUtils.deserialize(value);
	}
}
