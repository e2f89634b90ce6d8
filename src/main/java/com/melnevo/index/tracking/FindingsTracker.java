package com.melnevo.index.tracking;

import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step that tracks the findings the analyses wrote to the {@link FindingsIndex} at a commit: per changed
 * partition, the findings of the changed files go to the {@link ExternalFindingsTracker}.
 */
public class FindingsTracker extends AnalysisStepBase {

	/** The delta of the findings (keys are partition and uniform path). */
	@DeltaSource(FindingsIndex.class)
	private KeyDelta findingsDelta;

	/** The findings of the analyses. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsIndex findingsIndex;

	/** The tracked findings per file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TrackedFindingsIndex trackedFindingsIndex;

	/** The tracked findings by ID. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The added and removed findings per commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingChurnListIndex findingChurnListIndex;

	/** The finding churn counts per commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingChurnCountIndex findingChurnCountIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		Map<String, Set<String>> changedPathsByPartition = new HashMap<>();
		for (String key : findingsDelta.getAllKeysAsStrings()) {
			PartitionAndPath partitionAndPath = PartitionIndexBase.parseKey(key);
			changedPathsByPartition.computeIfAbsent(partitionAndPath.getPartition(), partition -> new LinkedHashSet<>())
					.add(partitionAndPath.getUniformPath());
		}
		for (Map.Entry<String, Set<String>> entry : changedPathsByPartition.entrySet()) {
			Map<String, ExternalAnalysisImportInfos> dataByPath = new HashMap<>();
			PairList<String, ArrayList<IndexFinding>> findings = findingsIndex
					.getFindingsInPartition(entry.getKey());
			for (int i = 0; i < findings.size(); i++) {
				String path = findings.getFirst(i);
				if (entry.getValue().contains(path)) {
					dataByPath.put(path, new ExternalAnalysisImportInfos(
							List.of(new ExternalAnalysisImportInfoFindings(path, new ArrayList<DetachedFinding>(findings.getSecond(i))))));
				}
			}
			ExternalFindingsTracker.trackPartition(trackedFindingsIndex, trackedFindingsByIdIndex,
					findingChurnListIndex, findingChurnCountIndex, getSchedulingCommit(), entry.getKey(), dataByPath,
					entry.getValue());
		}
	}
}
