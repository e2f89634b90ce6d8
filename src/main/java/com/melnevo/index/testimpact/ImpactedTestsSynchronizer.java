package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Keeps the {@link MethodIdIndex} in line with the methods of the changed files of the {@link MethodInfoIndex} (the
 * method with id i is the i-th method of its file) and marks the tests whose test-wise coverage holds a method that
 * the commit changed or deleted as impacted by that change ({@link ImpactedTestsIndex}).
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ImpactedTestsSynchronizer extends AnalysisStepBase {

	/** The delta of the methods. */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	/** The methods per file. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/** The method ids per file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	/** The test-wise coverage. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CoverageUnitToMethodsMapIndex coverageIndex;

	/** The impacted tests. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		long timestamp = getSchedulingCommit().getTimestamp();
		Set<MethodId> changed = new HashSet<>();
		Set<MethodId> deleted = new HashSet<>();
		List<String> paths = new ArrayList<>(methodInfoDelta.getAddedOrChangedKeysAsStrings());
		paths.addAll(methodInfoDelta.getDeletedKeysAsStrings());
		for (String path : paths) {
			List<MethodInfo> methods = methodInfoIndex.getValue(path);
			List<OffsetBasedRegion> oldRegions = methodIdIndex.getValue(path);
			int oldCount = oldRegions == null ? 0 : oldRegions.size();
			ArrayList<OffsetBasedRegion> regions = new ArrayList<>();
			for (int id = 0; methods != null && id < methods.size(); id++) {
				regions.add(methods.get(id).getRegion());
				if (id < oldCount && methods.get(id).getLastChangedTimestamp() == timestamp) {
					changed.add(new MethodId(path, id));
				}
			}
			for (int id = regions.size(); id < oldCount; id++) {
				deleted.add(new MethodId(path, id));
			}
			if (regions.isEmpty()) {
				methodIdIndex.removeValue(path);
			} else {
				methodIdIndex.setValue(path, regions);
			}
		}
		markImpactedTests(changed, deleted, timestamp);
	}

	/** Adds the changed and deleted methods to the impact reasons of the tests covering them. */
	private void markImpactedTests(Set<MethodId> changed, Set<MethodId> deleted, long timestamp)
			throws StorageException {
		Set<MethodId> methods = new HashSet<>(changed);
		methods.addAll(deleted);
		if (methods.isEmpty()) {
			return;
		}
		Map<PartitionAndPath, ImpactReason> reasons = new HashMap<>();
		for (Map.Entry<MethodId, PartitionedTestSet> entry : coverageIndex.getTestsCoveringMethods(methods)
				.entrySet()) {
			for (PartitionAndPath test : entry.getValue()) {
				ImpactReason reason = reasons.get(test);
				if (reason == null) {
					reason = impactedTestsIndex.getValue(test.getPartition(), test.getUniformPath());
				}
				if (reason == null) {
					reason = new ImpactReason(false, false, Map.of(), Long.MIN_VALUE);
				}
				MethodId method = entry.getKey();
				reasons.put(test, reason.withCodeChange(changed.contains(method) ? Set.of(method) : Set.of(),
						deleted.contains(method), timestamp));
			}
		}
		impactedTestsIndex.setValues(PairList.fromMap(reasons));
	}
}
