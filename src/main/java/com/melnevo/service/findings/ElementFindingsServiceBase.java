/*
 * Provides shared retrieval steps for services that list the findings of one element. The main
 * flow can first resolve a path case-insensitively through a unique suffix match. It then loads
 * the findings under the path at the requested commit and filters them. Next it sorts, then
 * paginates, and only afterwards updates death commits and, if requested, maps locations onto
 * pretty-printed code. applyLegacyType turns the result into an export download, a wrapped count
 * object or a plain list, in that order of precedence.
 */
package com.melnevo.service.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.findings.options.LegacyFindingResponseFormatOptions;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.TokenElementServiceUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class ElementFindingsServiceBase extends FilteredFindingsServiceBase {

	/**
	 * Retrieves and returns findings found in the given element according to the given filters and sorting.
	 *
	 * @param caseInsensitivePath if set to true, a suffix lookup is used to find the correct path, which is used
	 *                            if it is unique; otherwise the given path is used in the query.
	 */
	protected FindingsWithCount retrieveFilteredFindingsWithSortingAndPagination(
			UniformPath uniformPath,
			boolean caseInsensitivePath,
			FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions,
			FindingsPaginationOptions paginationOptions,
			boolean pretty) throws StorageException {
		if (caseInsensitivePath) {
			HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());
			PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
			// Zero or several suffix matches leave the given path unchanged; only a single match
			// replaces it.
			List<String> possiblePaths = pathLookupIndex.lookupSuffix(uniformPath.toString());
			if (possiblePaths.size() == 1) {
				// The match is split on the uniform path separator to rebuild the UniformPath from
				// its segments.
				uniformPath = UniformPath
						.of(possiblePaths.get(0).split(UniformPathUtils.SEPARATOR));
			}
		}
		FindingsWithCount filteredFindings = retrieveFilteredFindings(uniformPath,
				findingsFilterSettings);

		// Only the findings list is replaced below; everything else in filteredFindings comes from
		// the unpaginated filter result.
		List<TrackedFinding> adjustedFindings = applySortingAndPagination(filteredFindings.getFindings(),
				sortOptions, paginationOptions);

		// Death commits and location adjustment are applied only to the selected page, not to
		// every filtered finding.
		adjustedFindings = updateDeathCommitsAndAdjustLocations(pretty, uniformPath, adjustedFindings,
				findingsFilterSettings.getCommit());

		filteredFindings.setFindings(adjustedFindings);
		return filteredFindings;
	}

	protected Response applyLegacyType(FindingsWithCount findingsWithCount,
			LegacyFindingResponseFormatOptions responseFormat, UnresolvedCommitDescriptor commit) throws StorageException {
		List<TrackedFinding> findings = findingsWithCount.getFindings();
		// When an export format is set, it wins over the wrapping flag.
		if (responseFormat.getExportFormat() != null) {
			return responseFormat.getExportFormat()
					.createFindingsExportDownload(findings, getFindingBlacklistInfos(findings, commit),
							BaseUrlOption.getBaseUrl(getGlobalStorageSystem()),
							serviceInfo.getPrimaryPublicId());
		}
		if (responseFormat.isWrappedInCount()) {
			// The wrapped form returns the FindingsWithCount object together with its other
			// fields.
			return Response.ok(findingsWithCount).build();
		}
		return Response.ok(findings).build();
	}

	/**
	 * Retrieves all findings for the given path at the given commit.
	 */
	protected List<TrackedFinding> retrieveFindings(UniformPath uniformPath,
			UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The history option is derived from the commit and passed along with the path string.
		return getFindingsRecursive(uniformPath.toString(), determineHistoryOption(commit));
	}

	/**
	 * Applies sorting and pagination to server side findings.
	 */
	protected static <T extends TrackedFinding> List<T> applySortingAndPagination(
			List<T> findings, FindingSortOptions sortOptions,
			FindingsPaginationOptions paginationOptions) {
		// Copying keeps the caller's list in its original order, because sorting happens in place
		// on the copy.
		List<T> adjustedFindings = new ArrayList<>(findings);
		// we need to sort the result before applying pagination!
		FindingsSortUtils.sortFindings(adjustedFindings, sortOptions);
		// Pagination has to come after the sort, so each page is a slice of the fully sorted list.
		return paginationOptions.selectFindingsRange(adjustedFindings);
	}

	/**
	 * Updates the death commits. In case of pretty printing, the finding locations are adjusted to the
	 * pretty-printed code.
	 */
	protected <T extends TrackedFinding> List<T> updateDeathCommitsAndAdjustLocations(boolean pretty,
			UniformPath uniformPath, List<T> findings, UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The findings are changed in place, and the same list is returned.
		updateDeathCommits(findings, historyAccessOption);
		if (pretty) {
			prettyPrintAdjustFindings(findings, uniformPath, historyAccessOption);
		}
		return findings;
	}

	/**
	 * Retrieves and returns all findings for the given path according to the given filters.
	 */
	protected FindingsWithCount retrieveFilteredFindings(UniformPath uniformPath,
			FindingsFilterSettings findingsFilterSettings) throws StorageException {
		List<TrackedFinding> findings = retrieveFindings(uniformPath,
				findingsFilterSettings.getCommit());
		return filterFindings(uniformPath, findings, findingsFilterSettings, true);
	}

	private <T extends TrackedFinding> void prettyPrintAdjustFindings(
			List<T> findings, UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The adjuster is built once for the path and revision and then reused for every finding.
		LocationAdjuster adjuster = TokenElementServiceUtils
				.getPrettyPrintingAdjuster(uniformPath, historyAccessOption, getProjectStorageSystem());
		for (T finding : findings) {
			ElementLocation adjustedLocation = adjuster.adjustLocation(finding.getLocation());
			// When the adjuster returns null, the finding keeps its original location.
			if (adjustedLocation != null) {
				finding.setLocation(adjustedLocation);
			}
		}
	}

	/**
	 * Fetches the blacklisting info of all provided findings.
	 */
	protected List<FindingBlacklistInfo> getFindingBlacklistInfos(
			List<TrackedFinding> findings, UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Blacklist data is read at the same commit as the findings.
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(commit));
		// The IDs are taken in the order of the findings list and used as keys for the blacklist
		// lookup.
		return blacklistIndex
				.getValues(CollectionUtils.map(findings, TrackedFinding::getId));
	}
}
