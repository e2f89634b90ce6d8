package com.melnevo.index.metrics;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.ChangeMetricsSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Analysis step that keeps the change metrics (last change date and change count) of the changed source files in the
 * {@link MetricsIndex} through the {@link ChangeMetricsSynchronizer}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ChangeMetricsUpdater extends AnalysisStepBase {

	/** The delta of the source files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The metrics written. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** The metrics of the previous commit, with the change counts of moved and copied files. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MetricsIndex previousMetricsIndex;

	/** The history of the files, telling edits from adds, moves and copies. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		if (contentDelta.isEmpty()) {
			return;
		}
		new ChangeMetricsSynchronizer(getSchedulingCommit(), metricsIndex, previousMetricsIndex, elementHistoryIndex,
				contentDelta).synchronize();
	}
}
