/*
 * Rebuilds the delta index from the key delta of the test execution index. It parses the added or
 * changed keys into partition and path, fetches their executions in one batch, and records each
 * with its result. It then records each deleted key with a null result. Last, it clears the old
 * delta and writes the new one, so the index holds only the changes of the commit analyzed last.
 */
package org.solmerio.engine.index.tests;

import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link TestExecutionDeltaIndex} at the changes of the {@link TestExecutionIndex} by the commit analyzed
 * last: the added or changed executions with their results and the removed ones without.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestExecutionDeltaIndexSynchronizer extends AnalysisStepBase {

	/** The delta of the test executions. */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta testExecutionDelta;

	/** The test executions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	/** The changes of the test executions. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionDeltaIndex testExecutionDeltaIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<PartitionAndPath> changed = CollectionUtils.map(testExecutionDelta.getAddedOrChangedKeysAsStrings(),
				PartitionIndexBase::parseKey);
		// The lookup returns its list index for index with changed, null where no execution
		// exists, so the loop below pairs the two by position.
		List<TestExecutionWithPartition> executions = testExecutionIndex.getTestExecutionsForPartitionAndPaths(changed);

		PairList<PartitionAndPath, PartitionAndTestExecutionResult> delta = new PairList<>();
		for (int i = 0; i < changed.size(); i++) {
			TestExecutionWithPartition execution = executions.get(i);
			// A changed key whose execution is missing gets a null result, the same as a removal.
			delta.add(changed.get(i), new PartitionAndTestExecutionResult(changed.get(i).getPartition(),
					execution == null ? null : execution.getTestExecution().getResult()));
		}
		for (String deletedKey : testExecutionDelta.getDeletedKeysAsStrings()) {
			PartitionAndPath deleted = PartitionIndexBase.parseKey(deletedKey);
			// A null result is how a removed execution is marked in the delta.
			delta.add(deleted, new PartitionAndTestExecutionResult(deleted.getPartition(), null));
		}

		// Clearing comes before writing; otherwise entries from the previous commit that this
		// delta does not touch would remain.
		testExecutionDeltaIndex.clear();
		testExecutionDeltaIndex.setValues(delta);
	}
}
