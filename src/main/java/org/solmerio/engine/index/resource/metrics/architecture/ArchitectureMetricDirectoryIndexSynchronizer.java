package org.solmerio.engine.index.resource.metrics.architecture;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * Synchronizes the {@link MetricDirectoryIndex} from the "architecture-metrics" {@link MetricsIndex}. The values are
 * aggregated up to {@link ArchitectureMetricsUtils#ROOT_PATH_TO_ARCHITECTURES}, so they are kept apart from the
 * values of the code.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** Provides access to the metrics index containing the architecture metrics. */
	@IndexAccess(indexName = "architecture-metrics", value = EIndexAccessMode.READ_ONLY)
	private MetricsIndex architectureMetricsIndex;

	/** Provides access to the delta of the architecture metrics. */
	@DeltaSource(value = MetricsIndex.class, indexName = "architecture-metrics")
	private KeyDelta architectureMetricsDelta;

	/** {@inheritDoc} */
	@Override
	protected MetricsIndex getMetricsIndex() {
		return architectureMetricsIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected KeyDelta getMetricsDelta() {
		return architectureMetricsDelta;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRootPath() {
		return ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES;
	}
}
