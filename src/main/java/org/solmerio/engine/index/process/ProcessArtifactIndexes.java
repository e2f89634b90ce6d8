package org.solmerio.engine.index.process;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * The index types of the process artifacts and their metrics. Process artifacts are stored like code: their
 * elements, containers and metrics use the classes of the code indexes under names of their own.
 */
public class ProcessArtifactIndexes {

	/** Type of the index holding the process artifacts. */
	public static final Class<TokenElementIndex> PROCESS_ARTIFACT_INDEX_TYPE = TokenElementIndex.class;

	/** Type of the index holding the containers of the process artifacts. */
	public static final Class<ContainerIndex> PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** Type of the index holding the metrics of the process artifacts. */
	public static final Class<MetricsIndex> PROCESS_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** Type of the index holding the schema of the process metrics. */
	public static final Class<MetricSchemaIndex> PROCESS_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** Type of the index holding the aggregated process metrics of the containers. */
	public static final Class<MetricDirectoryIndex> PROCESS_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** Type of the index holding the trend of the process metrics. */
	public static final Class<MetricTrendIndex> PROCESS_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;
}
