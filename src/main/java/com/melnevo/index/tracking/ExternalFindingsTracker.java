package com.melnevo.index.tracking;

import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;

/**
 * Tracks the findings of an external upload partition through the history: a finding uploaded again (same type,
 * message and location) keeps its ID and birth commit, a new one is born at the upload's commit and one no longer
 * uploaded dies there. An upload that names the tracked findings it replaces changes only those. Writes the tracked
 * findings per file and by ID, and the churn of the commit.
 */
public class ExternalFindingsTracker {

	/** Separates the parts of a finding's matching key. */
	private static final String KEY_SEPARATOR = "\u0000";

	/**
	 * Updates the tracked findings of the given files from the partition's uploaded data (files without data lost
	 * their findings of the partition) at the commit, written with the given option.
	 */
	public static void trackPartition(IndexLayer indexLayer, InternalProjectId projectId, HistoryAccessOption writeOption,
			CommitDescriptor commit, String partition, Map<String, ExternalAnalysisImportInfos> dataByPath,
			Collection<String> changedPaths) throws StorageException {
		trackPartition(indexLayer.openProjectIndex(projectId, TrackedFindingsIndex.class, writeOption),
				indexLayer.openProjectIndex(projectId, TrackedFindingsByIdIndex.class, writeOption),
				indexLayer.openNonHistorizedProjectIndex(FindingChurnListIndex.class, projectId),
				indexLayer.openNonHistorizedProjectIndex(FindingChurnCountIndex.class, projectId), commit, partition,
				dataByPath, changedPaths);
	}

	/**
	 * Updates the tracked findings of the given files in the given indexes from the partition's data (files without
	 * data lost their findings of the partition) at the commit, and adds the commit's churn.
	 */
	public static void trackPartition(TrackedFindingsIndex trackedIndex, TrackedFindingsByIdIndex byIdIndex,
			FindingChurnListIndex churnListIndex, FindingChurnCountIndex churnCountIndex, CommitDescriptor commit,
			String partition, Map<String, ExternalAnalysisImportInfos> dataByPath, Collection<String> changedPaths)
			throws StorageException {
		FindingChurnList churn = new FindingChurnList(commit);
		for (String path : new LinkedHashSet<>(changedPaths)) {
			List<TrackedFinding> old = trackedIndex.getValue(path);
			ArrayList<TrackedFinding> alive = new ArrayList<>();
			Map<String, List<TrackedFinding>> oldOfPartition = new HashMap<>();
			List<ExternalAnalysisImportInfoFindings> changes = getFindingChanges(dataByPath.get(path));
			Set<String> changedIds = new HashSet<>();
			changes.forEach(change -> change.getTrackedFindings().forEach(finding -> changedIds.add(finding.getId())));
			if (old != null) {
				for (TrackedFinding finding : old) {
					if (changedIds.contains(finding.getId())) {
						continue;
					}
					if (changes.isEmpty() && partition.equals(finding.getFindingIndexPartition())) {
						oldOfPartition.computeIfAbsent(matchingKey(finding), key -> new ArrayList<>()).add(finding);
					} else {
						alive.add(finding);
					}
				}
			}
			int counter = 0;
			for (DetachedFinding finding : getFindings(dataByPath.get(path))) {
				String key = matchingKey(finding);
				List<TrackedFinding> candidates = oldOfPartition.get(key);
				if (candidates != null && !candidates.isEmpty()) {
					alive.add(candidates.remove(0));
					continue;
				}
				String id = UUID.nameUUIDFromBytes((commit.toServiceCallFormat() + KEY_SEPARATOR + partition
						+ KEY_SEPARATOR + path + KEY_SEPARATOR + key + KEY_SEPARATOR + counter++)
						.getBytes(StandardCharsets.UTF_8)).toString();
				TrackedFinding born = TrackedFinding.Builder
						.from(new TrackedFinding(finding.getGroupName(), finding.getCategoryName(),
								finding.getMessage(), finding.getLocation(), id, commit, null))
						.withFindingIndexPartition(partition).build();
				alive.add(born);
				churn.getAddedFindings().add(born);
				byIdIndex.setValue(id, born);
			}
			List<TrackedFinding> removedFindings = new ArrayList<>();
			oldOfPartition.values().forEach(removedFindings::addAll);
			changes.forEach(change -> removedFindings.addAll(change.getTrackedFindings()));
			for (TrackedFinding finding : removedFindings) {
				TrackedFinding dead = TrackedFinding.Builder.from(finding).withDeathCommit(commit).build();
				churn.getRemovedFindings().add(dead);
				byIdIndex.setValue(dead.getId(), dead);
			}
			if (alive.isEmpty()) {
				trackedIndex.removeValue(path);
			} else {
				trackedIndex.setValue(path, alive);
			}
		}
		FindingChurnList previous = churnListIndex.getEntry(commit);
		if (previous != null) {
			churn = FindingChurnList.combine(List.of(previous, churn));
		}
		churnListIndex.setEntry(churn);
		churnCountIndex.setEntry(new FindingChurnCount(churn));
	}

	/** Returns the findings of the uploaded data of a file (none for <code>null</code>). */
	private static List<DetachedFinding> getFindings(ExternalAnalysisImportInfos data) {
		List<DetachedFinding> findings = new ArrayList<>();
		if (data == null) {
			return findings;
		}
		for (ExternalAnalysisImportInfo<?> info : data.getInfos()) {
			if (info instanceof ExternalAnalysisImportInfoFindings findingsInfo) {
				findings.addAll(findingsInfo.getData());
			}
		}
		return findings;
	}

	/**
	 * Returns the findings infos of the uploaded data of a file that replace given tracked findings (e.g. a review
	 * finding with a changed message or a resolved one); such an upload keeps the file's other findings.
	 */
	private static List<ExternalAnalysisImportInfoFindings> getFindingChanges(ExternalAnalysisImportInfos data) {
		List<ExternalAnalysisImportInfoFindings> changes = new ArrayList<>();
		if (data != null) {
			for (ExternalAnalysisImportInfo<?> info : data.getInfos()) {
				if (info instanceof ExternalAnalysisImportInfoFindings findingsInfo
						&& !findingsInfo.getTrackedFindings().isEmpty()) {
					changes.add(findingsInfo);
				}
			}
		}
		return changes;
	}

	/** Returns the key under which a finding matches its earlier upload: type, message and location. */
	private static String matchingKey(DetachedFinding finding) {
		return IndexFinding.makeFindingTypeId(finding.getCategoryName(), finding.getGroupName()) + KEY_SEPARATOR
				+ finding.getMessage() + KEY_SEPARATOR + finding.getLocationString();
	}
}
