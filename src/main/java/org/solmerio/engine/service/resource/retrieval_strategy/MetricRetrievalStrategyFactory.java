package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.metrics.MetricSchemaRetrieverFactory;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Chooses the {@link IMetricRetrievalStrategy} for the type of a uniform path: code and architecture paths read the
 * code metrics, test execution paths the test execution metrics (optionally limited to partitions), non-code paths the
 * process metrics.
 */
public class MetricRetrievalStrategyFactory {

	/** Returns the strategy for the path, over all partitions. */
	public static IMetricRetrievalStrategy getStrategy(UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User user) {
		return getStrategy(uniformPath, null, projectStorageSystem, globalStorageSystem, user);
	}

	/**
	 * Returns the strategy for the path. The partitions (<code>null</code> or empty for all) only limit test
	 * execution metrics.
	 */
	public static IMetricRetrievalStrategy getStrategy(UniformPath uniformPath, @Nullable Set<String> partitions,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User user) {
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
		UniformPath.EType type = uniformPath.getType();
		if (type == null) {
			type = UniformPath.EType.CODE;
		}
		switch (type) {
		case TEST_EXECUTION:
		case TEST_IMPLEMENTATION:
			return new TestMetricRetrievalStrategy("test-execution-metrics-dir",
					schemaRetrieverFactory.createForType(UniformPath.EType.TEST_EXECUTION), projectStorageSystem,
					partitions);
		case NON_CODE:
			return new IndexBasedMetricRetrievalStrategy("process-metrics-dir",
					schemaRetrieverFactory.createForType(UniformPath.EType.NON_CODE), projectStorageSystem);
		default:
			return new IndexBasedMetricRetrievalStrategy("metrics-dir",
					schemaRetrieverFactory.createForType(UniformPath.EType.CODE), projectStorageSystem);
		}
	}
}
