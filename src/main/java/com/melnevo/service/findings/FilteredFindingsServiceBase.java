package com.melnevo.service.findings;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link FilteredFindingsServiceBase} is a service base class which provides filtering of findings, including baseline
 * and blacklist handling.
 */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		FindingBlacklistIndexLastChangeContributor.class })
public abstract class FilteredFindingsServiceBase extends ApiBase {

	/**
	 * Applies filters to a given list of findings based on the provided filter settings. This method handles baseline
	 * filtering and blacklist filtering while tracking and preserving the counts of different finding categories.
	 * <p>
	 * 
	 * Key steps:
	 * <ul>
	 * <li>Applies baseline filtering through {@code filterByBaseline}</li>
	 * <li>Applies standard finding filters through FindingDeltaCalculator</li>
	 * <li>Applies blacklist filtering while tracking counts of:
	 * <ul>
	 * <li>Non-blacklisted findings</li>
	 * <li>Tolerated findings</li>
	 * <li>False positives</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * 
	 * @param uniformPath
	 *            The path used to resolve findings ids from the FindingsListIndex.
	 * @param findings
	 *            The initial list of tracked findings to be filtered
	 * @param filterSettings
	 *            Settings object containing all filter criteria and options
	 * @param applyCategoryFilter
	 *            Whether to apply category filtering
	 * @return FindingsWithCount object containing:
	 *         <ul>
	 *         <li>The filtered list of findings</li>
	 *         <li>Count of non-blacklisted findings</li>
	 *         <li>Count of tolerated findings</li>
	 *         <li>Count of false positives</li>
	 *         </ul>
	 * @throws StorageException
	 *             if there is an error accessing the project index
	 */
	protected FindingsWithCount filterFindings(UniformPath uniformPath, List<TrackedFinding> findings,
			FindingsFilterSettings filterSettings, boolean applyCategoryFilter) throws StorageException {
		// Filters run in this order: baseline first (it reads history at the baseline timestamp
		// and changed code), then category, blacklist, rationale and qualified-name filters, each
		// narrowing the previous result.
		List<TrackedFinding> filteredFindings = findings;

		// filter by baseline
		filteredFindings = filterByBaseline(uniformPath, filteredFindings, filterSettings);

		// category filtering.
		filteredFindings = FindingDeltaCalculator.filterFindings(filteredFindings, filterSettings,
				getProjectStorageSystem(), applyCategoryFilter);

		// blacklist filtering.
		FindingsWithCount findingsWithBlacklistCount = applyBlacklistFilter(filteredFindings, filterSettings);
		// The counts returned at the end come from this blacklist step, so findings removed later
		// by the rationale or qualified-name filter are still counted.
		filteredFindings = findingsWithBlacklistCount.getFindings();

		// The rationale filter reads the blacklist at the same requested commit that
		// applyBlacklistFilter uses.
		HistoryAccessOption historyAccessOption = determineHistoryOption(filterSettings.getCommit());

		// blacklist rationale filtering.
		filteredFindings = FindingFilterUtils.filterByBlacklistRationale(filteredFindings,
				filterSettings.getBlacklistRationaleFilter(),
				FindingsBlacklistFilter.getBlacklist(getProjectStorageSystem(), historyAccessOption));

		filteredFindings = FindingFilterUtils.filterFindingsByQualifiedName(filteredFindings, filterSettings);

		// The list is the fully filtered one, but the three counts stay those of the blacklist
		// step, not the final list size.
		return new FindingsWithCount(filteredFindings, findingsWithBlacklistCount.getNonBlacklistedFindingsCount(),
				findingsWithBlacklistCount.getToleratedFindingsCount(),
				findingsWithBlacklistCount.getFalsePositivesCount());
	}

	/**
	 * Core baseline filtering method that implements the baseline finding delta logic.
	 * <p>
	 * Key behavior:
	 * <ul>
	 * <li>If no baseline is set (timestamp <= 0), returns all findings unchanged</li>
	 * <li>Splits findings based on birth commits (after/before baseline)</li>
	 * <li>Optionally filters based on code changes if requested</li>
	 * </ul>
	 */
	private List<TrackedFinding> filterByBaseline(UniformPath uniformPath, List<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) throws StorageException {
		// A resolved timestamp of zero or less means no baseline is set.
		long baselineTimestamp = filterSettings.getBaseline().resolve(getProjectStorageSystem());
		// no baseline set, return all findings.
		if (baselineTimestamp <= 0) {
			// Hands back the input list itself, not a copy.
			return findings;
		}

		List<TrackedFinding> filteredFindings = new ArrayList<>();
		List<TrackedFinding> baselineRejected = new ArrayList<>();

		// Findings present at the baseline are looked up on the branch of the requested commit.
		String branch = determineHistoryOption(filterSettings.getCommit()).getBranchName();

		// split findings into those that are newer than the baseline timestamp, and those that are older
		splitFindingsByBaseline(uniformPath, findings, baselineTimestamp, branch, baselineRejected, filteredFindings);

		boolean includeChangedCodeFindings = filterSettings.isIncludeChangedCodeFindings();
		boolean onlyChangedCodeFindings = filterSettings.isOnlyChangedCodeFindings();
		// handle findings in changed code if requested by user
		if (includeChangedCodeFindings || onlyChangedCodeFindings) {
			CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class,
					determineHistoryOption(filterSettings.getCommit()));

			// Only findings rejected by the baseline are checked for changed code; findings born
			// after the baseline are already kept.
			List<TrackedFinding> findingsInChangedCode = codeChangeIndex.reduceToFindingsInChangedCode(baselineRejected,
					baselineTimestamp);

			// if requested, add back findings in changed code into the list of filtered findings
			if (includeChangedCodeFindings) {
				// The split puts each finding in exactly one of the two lists, so adding
				// changed-code findings back does not duplicate entries from the kept list.
				filteredFindings.addAll(findingsInChangedCode);
			} else { // use only findings in changed code
				// Only-mode replaces the newer-than-baseline findings entirely; if both flags are
				// set, include-mode wins.
				filteredFindings = findingsInChangedCode;
			}
		}
		return filteredFindings;
	}

	/**
	 * Splits findings into two groups based on their birth commit relative to the baseline timestamp.
	 * Findings are split into:
	 * <ul>
	 * <li>baselinedFindings: Findings created after baseline that do not exist at baseline timestamp</li>
	 * <li>baselineRejected: All other findings</li>
	 * </ul>
	 */
	private void splitFindingsByBaseline(UniformPath uniformPath, List<TrackedFinding> findings, long baselineTimestamp,
			String branch, List<TrackedFinding> baselineRejected, List<TrackedFinding> baselinedFindings)
			throws StorageException {
		// Ids of all findings under the path at the baseline timestamp, read once so the loop
		// below needs no per-finding lookup.
		Set<String> findingsAtBaseline = getFindingsRecursive(uniformPath.toString(),
				HistoryAccessOption.readTimestamp(branch, baselineTimestamp)).stream().map(TrackedFinding::getId)
				.collect(Collectors.toSet());

		for (TrackedFinding finding : findings) {
			// check whether finding existed before or at the baseline timestamp. To do this, we look up the
			// finding at the baseline timestamp. This check is needed because findings on the current branch might
			// have an ancient birth commit, since they might have been introduced when they were still an issue
			// on master. But since they have a timestamp that is more recent than the baseline, they would be
			// erroneously included.
			boolean isReincarnatedFinding = findingsAtBaseline.contains(finding.getId());

			// Strictly greater: with baseline 1000, a birth timestamp of 1000 is rejected and 1001
			// is kept, unless the id already existed at the baseline.
			if (finding.getBirthCommit().getTimestamp() > baselineTimestamp && !isReincarnatedFinding) {
				baselinedFindings.add(finding);
			} else {
				baselineRejected.add(finding);
			}
		}
	}

	/**
	 * Retrieves findings from the index for a given path and branch. Note: Despite the name properly handles
	 * architecture scopes and returns all relevant findings.
	 */
	protected List<TrackedFinding> getFindingsRecursive(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The architecture-aware lookup returns one list per path; the path keys are dropped and
		// the lists are joined.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, uniformPath);

		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}
		return findings;
	}

	/**
	 * Updates death commit information for findings from HEAD state.
	 */
	protected <T extends TrackedFinding> void updateDeathCommits(List<T> findings,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Reads at head need no update; otherwise death commits are taken from the branch head, so
		// findings read at an older commit reflect deaths after it.
		if (historyAccessOption.isReadHead()) {
			return;
		}

		String branchName = historyAccessOption.getBranchName();
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branchName);
		openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead).updateDeathCommits(findings);
	}

	/**
	 * Applies blacklist filtering to the findings.
	 * 
	 * @return FindingsWithCount containing filtered findings and counts
	 */
	private FindingsWithCount applyBlacklistFilter(List<TrackedFinding> findings, FindingsFilterSettings filterSettings)
			throws StorageException {
		// The blacklist is read at the requested commit, not at head.
		PairList<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter.getBlacklist(
				getProjectStorageSystem(), determineHistoryOption(filterSettings.getCommit()));
		FindingsBlacklistFilter findingsBlacklistFilter = new FindingsBlacklistFilter(
				filterSettings.getBlacklistingOption(), blackListedEntries);
		return findingsBlacklistFilter.applyBlacklistFilter(findings);
	}
}
