/*
 * Serves single-finding endpoints: one finding at a commit, that finding with diff information
 * about its introduction and removal, and its sibling findings. Every lookup goes through
 * findFinding, which reads the by-ID index at a resolved branch and timestamp and reports a
 * missing ID as NotFoundException. Diff information is always computed from the finding as it
 * stands at the branch head and then merged onto the finding as it looked at the requested commit.
 * Sibling lookup loads the findings of each distinct sibling path once, groups them by location
 * string, and picks the closest candidate for each sibling location.
 */
package com.melnevo.service.findings;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that gives information about one finding.
 */
@Path("api/projects/{project}/findings/{id}")
public class FindingsService extends FindingsIntroductionRemovalServiceBase implements IFindingsServiceApi {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns a single finding. */
	@Override
	public TrackedFinding getFinding(String findingId, UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		return findFinding(findingId, historyAccessOption);
	}

	/** Returns a single finding with information about its creation and removal. */
	@Override
	public TrackedFindingWithDiffInfo getFindingWithDiffInfo(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TrackedFinding finding = findFinding(findingId, historyAccessOption);
		String branchName = historyAccessOption.getBranchName();

		// we also get the head value if the user is viewing a past commit
		// so we can update the removal info if it is removed at HEAD
		CommitDescriptor branchHead = CommitDescriptor.latestOnBranch(branchName);
		// If the finding exists at the requested commit but not in the head index, this lookup
		// also throws NotFoundException.
		TrackedFinding headFinding = findFinding(findingId, HistoryAccessOption.readTimestamp(
				branchName, branchHead.getTimestamp()));
		// Diff info comes from the head finding, so a removal at any later commit is reported even
		// when an earlier commit is being viewed.
		TrackedFindingWithDiffInfo findingWithDiff = createFindingWithDiffInfo(headFinding);

		return mergeFindingsWithDiffInfo(findingWithDiff, finding);
	}

	/** Returns all siblings for the given finding. */
	@Override
	public List<TrackedFinding> getFindingSiblings(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		TrackedFinding finding = findFinding(findingId, historyAccessOption);
		// A null or empty sibling list returns an empty result without opening the findings index.
		if (finding.getSiblingLocations() == null || finding.getSiblingLocations().isEmpty()) {
			return Collections.emptyList();
		}
		return getSiblings(finding, historyAccessOption);
	}

	private TrackedFinding findFinding(String findingId, HistoryAccessOption historyAccessOption)
			throws StorageException {
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);

		TrackedFinding finding = index.getValue(findingId);
		if (finding == null) {
			// The message gives the branch, the raw timestamp and a formatted date, so the exact
			// point in history that was searched is visible.
			throw new NotFoundException("No finding with ID " + findingId + " at " +
					historyAccessOption.getBranchName() +
					":" + historyAccessOption.getTimestamp() + " (" +
					DateTimeUtils.getUiFormattedDateString(historyAccessOption.getTimestamp()) + ")");
		}
		return finding;
	}

	private static TrackedFindingWithDiffInfo mergeFindingsWithDiffInfo(
			TrackedFindingWithDiffInfo findingWithDiff, TrackedFinding finding) {

		// Keeps the data of the finding at the requested commit but takes the death commit and
		// diff info from the head finding; for example, viewing a commit before the removal still
		// shows the death commit and removal diff.
		return new TrackedFindingWithDiffInfo(
				TrackedFinding.Builder.from(finding).withDeathCommit(findingWithDiff.getDeathCommit()).build(),
				new Pair<>(findingWithDiff.getCreationDiff(), findingWithDiff.isCreatedByOtherChange()),
				new Pair<>(findingWithDiff.getRemovalDiff(), findingWithDiff.isRemovedByOtherChange())
		);
	}

	private List<TrackedFinding> getSiblings(TrackedFinding mainFinding, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Several sibling locations can share a file, so the paths are made distinct and each
		// file's findings are loaded only once.
		List<String> distinctSiblingUniformPaths = mainFinding.getSiblingLocations().stream()
				.map(ElementLocation::getUniformPath).distinct().toList();

		Map<String, ArrayList<TrackedFinding>> findingsByUniformPaths =
				openProjectIndex(TrackedFindingsIndex.class, historyAccessOption)
						.getValuesByKeys(distinctSiblingUniformPaths);

		ListMap<String, TrackedFinding> findingsByLocation = new ListMap<>();
		// Findings are grouped by their full location string, so several findings at one location
		// all become candidates for that sibling.
		findingsByUniformPaths.values().stream().flatMap(Collection::stream)
				.forEach(finding -> findingsByLocation.add(finding.getLocation().toLocationString(), finding));

		List<TrackedFinding> siblings = new ArrayList<>();
		for (ElementLocation siblingLocation : mainFinding.getSiblingLocations()) {
			// A sibling location with no matching finding is logged and skipped, so the result can
			// be shorter than the sibling location list.
			TrackedFinding sibling =
					findSibling(findingsByLocation.getCollectionOrEmpty(siblingLocation.toLocationString()), mainFinding);
			if (sibling == null) {
				LOGGER.warn("Could not find sibling of " + mainFinding.getId() + " at " + siblingLocation);
				continue;
			}
			siblings.add(sibling);
		}

		// The numbers-aware comparator orders paths such as "file2" before "file10", where plain
		// string order would put "file10" first.
		return CollectionUtils
				.sort(siblings, Comparator.comparing(DetachedFinding::getLocationPathString,
						new NumbersAwareStringComparator()));
	}

	/**
	 * Returns the finding that most likely corresponds to the original finding from among
	 * the given candidates, or null if none matches. This is only useful if the finding has at least one sibling.
	 */
	@VisibleForTesting
	static TrackedFinding findSibling(List<TrackedFinding> findings, TrackedFinding originalFinding) {
		// Candidates must share the original's index partition, unless either side is in the
		// "simulink-generated-code" partition, in which case any partition is accepted.
		List<TrackedFinding> potentialMatches = CollectionUtils.filter(findings,
				finding -> "simulink-generated-code".equals(originalFinding.getFindingIndexPartition()) ||
						"simulink-generated-code".equals(finding.getFindingIndexPartition()) ||
						finding.getFindingIndexPartition().equals(originalFinding.getFindingIndexPartition()));

		if (potentialMatches.isEmpty()) {
			return null;
		}

		// Among the remaining candidates, the one whose message has the smallest edit distance to
		// the original's message wins.
		return Collections.min(potentialMatches,
				Comparator.comparingInt(finding -> StringUtils.editDistance(originalFinding.getMessage(),
						finding.getMessage())));
	}

}
