package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Consolidator for {@link CloneInformationPreChangeIndex}. Will merge
 * the delta detected in {@link CloneInformationPreChangeIndex} into the index
 * {@link CloneInformationChangeIndex}.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CloneInformationChangeConsolidator extends AnalysisStepBase {

	/** This is a pseudo delta source, since it is merged */
	@DeltaSource(CloneInformationPreChangeIndex.class)
	private KeyDelta preChangeDelta;

	/**
	 * Declared with read only access; not used directly by this step.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private CloneInformationPreChangeIndex unusedPreChangeIndex;

	/** The index to persist change clones */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private CloneInformationChangeIndex changeIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Deleted pre-change keys are dropped from the change index first; the call is skipped
		// when the delta deleted nothing.
		if (!preChangeDelta.getDeletedKeys().isEmpty()) {
			changeIndex.removeValues(preChangeDelta.getDeletedKeysAsStrings());
		}

        // Every added or changed key gets the same value, the timestamp of the commit that
        // scheduled this run.
        PairList<String, Long> values = new PairList<>();
        for (String key : preChangeDelta.getAddedOrChangedKeysAsStrings()) {
            values.add(key, getSchedulingCommit().getTimestamp());
        }

		// setValues is only called when at least one key was added or changed.
		if (!values.isEmpty()) {
			changeIndex.setValues(values);
		}
	}
}
