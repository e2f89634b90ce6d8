package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;

/**
 * Inverts the changes of the {@link CloneChunkByPathIndex} into the
 * {@link CloneChunkByHashIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CloneChunkIndexInverter extends AnalysisStepBase {

	/** The changes of the chunks by path. */
	@DeltaSource(CloneChunkByPathIndex.class)
	private KeyDelta byPathDelta;

	/** The chunks by path. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathChunkIndex;

	/** The chunks by hash. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneChunkByHashIndex byHashChunkIndex;

	@Override
	public void execute() throws Exception {
		// The chunk length is stored under a hidden key of the same store; it is no path.
		List<String> changedPaths = new ArrayList<>(byPathDelta.getAddedOrChangedKeysAsStrings());
		changedPaths.removeIf(byPathChunkIndex::isHiddenKey);
		if (!changedPaths.isEmpty()) {
			byHashChunkIndex.updateChunks(changedPaths, new ArrayList<>(byPathChunkIndex.getValues(changedPaths)));
		}
		List<String> deletedPaths = byPathDelta.getDeletedKeysAsStrings();
		if (!deletedPaths.isEmpty()) {
			byHashChunkIndex.updateChunks(deletedPaths,
					new ArrayList<>(Collections.<CloneChunkList> nCopies(deletedPaths.size(), null)));
		}
	}
}
