package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;

/**
 * Synchronizes the {@link MetricDirectoryIndex} from the {@link MetricsIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class MetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** Provides access to the metrics index containing the source metrics. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_ONLY)
	private MetricsIndex metricsIndex;

	/** Provides access to the metrics index delta containing the source metrics. */
	@DeltaSource(value = MetricsIndex.class, indexName = "metrics")
	private KeyDelta metricsDelta;

	/** {@inheritDoc} */
	@Override
	protected MetricsIndex getMetricsIndex() {
		// Injected through @IndexAccess and never assigned in this class. The index and the delta
		// both use the name "metrics", which must match so the delta belongs to the index being
		// read.
		return metricsIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected KeyDelta getMetricsDelta() {
		// Injected through @DeltaSource and never assigned in this class.
		return metricsDelta;
	}
}
