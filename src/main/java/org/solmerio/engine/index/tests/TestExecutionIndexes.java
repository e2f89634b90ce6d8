package org.solmerio.engine.index.tests;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * The index types of the test executions and their metrics. Test executions are stored like code: their
 * elements, containers and metrics use the classes of the code indexes under names of their own.
 */
public class TestExecutionIndexes {

	/** Type of the index holding the test executions. */
	public static final Class<TokenElementIndex> TEST_EXECUTION_CONTENT_INDEX_TYPE = TokenElementIndex.class;

	/** Type of the index holding the containers of the test executions. */
	public static final Class<ContainerIndex> TEST_EXECUTION_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** Type of the index holding the metrics of the test executions. */
	public static final Class<MetricsIndex> TEST_EXECUTION_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** Type of the index holding the schema of the test execution metrics. */
	public static final Class<MetricSchemaIndex> TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** Type of the index holding the aggregated test execution metrics of the containers. */
	public static final Class<MetricDirectoryIndex> TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** Type of the index holding the trend of the test execution metrics. */
	public static final Class<MetricTrendIndex> TEST_EXECUTION_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;
}
