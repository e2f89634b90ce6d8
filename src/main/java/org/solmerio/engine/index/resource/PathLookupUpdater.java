package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Handles updates of the path lookup index for all modifications of paths in
 * the token element index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class PathLookupUpdater extends AnalysisStepBase {

	/** Delta of the token element index. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	/** The path lookup index to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathLookupIndex lookupIndex;

	/** Delta of the general report content index (not used). */
	@DeltaSource(GeneralReportContentIndex.class)
	private KeyDelta unusedReportDelta1;

	/** Delta of the compile command report content index (not used). */
	@DeltaSource(CompileCommandReportContentIndex.class)
	private KeyDelta unusedReportDelta2;

	/** Delta of the SAP coverage report content index (not used). */
	@DeltaSource(SapScovReportContentIndex.class)
	private KeyDelta unusedReportDelta3;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// remove all deleted paths and add all added or changed paths
		lookupIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		// Removal runs before addition. A path listed both as deleted and as added or changed
		// therefore ends up present in the lookup index.
		lookupIndex.addPaths(contentDelta.getAddedOrChangedKeysAsStrings());
	}

}
