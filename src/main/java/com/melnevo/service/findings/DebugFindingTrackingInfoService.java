/*
 * Produces a plain-text consistency report for either the head revision or every revision in the
 * repository log. Each revision gets two checks: churn counts are compared against churn lists for
 * its commit, and findings from the findings index are compared with tracked findings, path by
 * path. getFindingTrackingConsistency chooses which revisions to check, and performChecks writes
 * one line per revision. Both checks report problems through error(), which sets the shared
 * hadErrors flag that decides whether the line ends in "consistent". Findings are reduced to
 * location/category/group/message strings, keyed by path and compared as sorted lists.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to run some debugging checks on findings and tracked findings.
 */
@Path("api/projects/{project}/debug/finding-tracking-consistency.txt")
@ServiceType(EServiceType.DEBUG)
public class DebugFindingTrackingInfoService extends ApiBase {

	/**
	 * Name of the boolean query parameter that switches from checking only the last log entry to
	 * checking every log entry.
	 */
	private static final String FULL_HISTORY_PARAMETER = "full-history";

	/**
	 * Stores whether an error was reported while checking the current revision.
	 */
	private boolean hadErrors = false;

	/**
	 * Used as the OpenAPI description of the endpoint.
	 */
	private static final String DESCRIPTION = "This is a debugging endpoint that runs a couple of consistency checks on the findings and tracked findings of a life instance and reports the results in textual form. "
			+ "Calling this service can potentially be very slow on large instances.";

	/**
	 * Runs consistency checks on the findings and tracked findings.
	 */
	@GET
	@Operation(summary = "Perform findings consistency check", description = DESCRIPTION, tags = "Debugging", responses = @ApiResponse(responseCode = "404", description = "No commits found!"))
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getFindingTrackingConsistency(
			@Parameter(description = "If this is set to true, not only the head revision, but all revisions will be checked (very slow!).") @QueryParam(FULL_HISTORY_PARAMETER) boolean isFullHistory)
			throws StorageException {
		// Each checked revision adds a header line to this buffer, and any error messages appear
		// as indented lines beneath it.
		StringBuilder responseText = new StringBuilder();
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		if (isFullHistory) {
			checkFullHistory(logIndex, responseText);
		} else {
			// Requests log entries from 0 up to Long.MAX_VALUE - 1, which covers the whole log;
			// the last element of the returned list is treated as the revision to check.
			List<RepositoryLogEntryAggregate> allEntries = logIndex.getEntries(0, Long.MAX_VALUE - 1);
			if (allEntries.isEmpty()) {
				// An empty log produces the 404 response declared in the @Operation annotation.
				throw new NotFoundException("No commits found!");
			}
			RepositoryLogEntryAggregate latest = CollectionUtils.getLast(allEntries);
			// The label has the form "<revision> (<commit>)", and indexes are read at the head of
			// the commit's branch.
			performChecks(latest.getRevision() + " (" + latest.getCommit() + ")", latest.getCommit(),
					HistoryAccessOption.readHead(latest.getCommit().getBranchName()), responseText);
		}
		return responseText.toString();
	}

	private void checkFullHistory(RepositoryLogIndex logIndex, StringBuilder responseText) throws StorageException {
		// Unlike the head-only path, each entry is read at its own timestamp on its branch, so the
		// checks see the indexes as they were at that revision.
		for (RepositoryLogEntryAggregate logEntry : logIndex.getEntries(0, Long.MAX_VALUE - 1)) {
			// Resetting the flag per entry makes the trailing "consistent" reflect only this
			// revision's checks.
			hadErrors = false;
			performChecks("rev. " + logEntry.getRevision(), logEntry.getCommit(),
					HistoryAccessOption.readTimestamp(logEntry.getCommit().getBranchName(), logEntry.getTimestamp()),
					responseText);
		}
	}

	private void performChecks(String revisionName, CommitDescriptor commit,
			HistoryAccessOption historyAccessOption, StringBuilder responseText) throws StorageException {
		// A clean revision yields a line such as "Checking consistency in rev. 5 @ <commit>:
		// consistent".
		responseText.append("Checking consistency in " + revisionName + " @ " + commit + ": ");
		checkChurnConsistency(commit, responseText);
		checkFindingsConsistency(historyAccessOption, responseText);
		// hadErrors is only set by error(), called from the two checks above.
		if (!hadErrors) {
			responseText.append("consistent");
		}
		// Error messages start with "\n   ", so they sit indented between this header and the
		// newline that ends the revision's block.
		responseText.append("\n");
	}

	private void checkChurnConsistency(CommitDescriptor commit, StringBuilder responseText)
			throws StorageException {
		FindingChurnCountIndex churnCountIndex = openProjectIndex(FindingChurnCountIndex.class, null);
		FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);

		// Churn entries are looked up by commit; the two indexes are opened without a history
		// option.
		FindingChurnList churnList = churnListIndex.getEntry(commit);
		FindingChurnCount churnCount = churnCountIndex.getEntry(commit);

		// Having no churn data in either index is accepted, but data in only one of them is
		// reported.
		if (churnList == null && churnCount == null) {
			return;
		} else if (churnList == null) {
			error("Churn list not available", responseText);
			return;
		} else if (churnCount == null) {
			error("Churn count not available", responseText);
			return;
		}

		// Both values use the same format, so a single string comparison serves for both the check
		// and the message; for example, count 3/1 versus list sizes 3/2 gives "added: 3, removed:
		// 1" versus "added: 3, removed: 2", which is reported.
		String countString = formatChurn(churnCount.getAddedFindings(), churnCount.getRemovedFindings());
		String listString = formatChurn(churnList.getAddedFindings().size(), churnList.getRemovedFindings().size());

		if (!countString.equals(listString)) {
			error("Churn inconsistent: count is '" + countString + "' while list is '" + listString + "'",
					responseText);
		}
	}

	private static String formatChurn(int addedFindings, int removedFindings) {
		return "added: " + addedFindings + ", removed: " + removedFindings;
	}

	private void checkFindingsConsistency(HistoryAccessOption historyAccessOption, StringBuilder responseText)
			throws StorageException {
		// Maps each path to the string forms of its tracked findings.
		ListMap<String, String> trackedFindings = new ListMap<>();
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		// The identity mapSecond hands the same path/list pairs to appendFindings.
		appendFindings(trackedFindingsIndex.getAllEntries().mapSecond(list -> list), trackedFindings);

		ListMap<String, String> originFindings = extractOriginFindings(historyAccessOption);

		// The keys are copied into a HashSet so that removeAll leaves the map untouched; what
		// remains are paths that appear only in the tracked index.
		Set<String> trackedOnlyKeys = new HashSet<>(trackedFindings.getKeys());
		trackedOnlyKeys.removeAll(originFindings.getKeys());

		if (!trackedOnlyKeys.isEmpty()) {
			error("The following paths have tracked findings but no origin findings: " + StringUtils
					.concat(trackedOnlyKeys, ", "), responseText);
		}
		// This comparison iterates only origin keys, so tracked-only paths are reported solely by
		// the check above.
		checkConsistencyOnListMaps(trackedFindings, originFindings, responseText);
	}

	private ListMap<String, String> extractOriginFindings(HistoryAccessOption historyAccessOption)
			throws StorageException {
		ListMap<String, String> originFindings = new ListMap<>();
		// It is read with the same history option as the tracked findings index, so both sides
		// describe the same revision.
		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyAccessOption);
		appendFindings(findingsIndex.getAllUniformPathsAndFindings(), originFindings);
		return originFindings;
	}

	private void checkConsistencyOnListMaps(ListMap<String, String> trackedFindings,
			ListMap<String, String> originFindings, StringBuilder responseText) {
		// A path with origin findings but no tracked entry compares against an empty list, so
		// every origin finding for it is listed.
		for (String key : originFindings.getKeys()) {
			List<String> originList = sortAndCheckNull(originFindings.getCollection(key));
			List<String> trackedList = sortAndCheckNull(trackedFindings.getCollection(key));

			// Both lists are sorted, so order does not matter, but duplicates do: two identical
			// origin strings against one tracked string are a mismatch.
			if (!originList.equals(trackedList)) {
				error("Inconsistent entries for " + key + ":", responseText);
				// Each finding goes through error(), so it gets its own indented line.
				for (String origin : originList) {
					error("   origin: " + origin, responseText);
				}
				for (String tracked : trackedList) {
					error("   tracked: " + tracked, responseText);
				}
			}
		}
	}

	/**
	 * Treating null as empty lets a path that is absent from one map compare as having no
	 * findings.
	 */
	private static List<String> sortAndCheckNull(List<String> list) {
		if (list == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.sort(list);
	}

	/**
	 * Appends the string representations of the findings to the map, keyed by path.
	 */
	private static <T extends DetachedFinding> void appendFindings(
			PairList<String, List<T>> entries, ListMap<String, String> findings) {
		for (int i = 0; i < entries.size(); ++i) {
			String path = entries.getFirst(i);
			List<T> list = entries.getSecond(i);
			// A null finding list adds nothing, so that path never becomes a key in the map.
			if (list != null) {
				for (T finding : list) {
					findings.add(path, convertFinding(finding));
				}
			}
		}
	}

	/** Converts a finding to a string. */
	private static String convertFinding(DetachedFinding finding) {
		// Findings that differ only in attributes outside this string compare as equal in the
		// consistency check.
		return finding.getLocationString() + ": " + finding.getCategoryName() + "/" + finding.getGroupName()
				+ ": " + finding.getMessage();
	}

	/** Reports an error. */
	private void error(String message, StringBuilder responseText) {
		hadErrors = true;
		// The newline plus three spaces puts every message on its own indented line after the
		// revision header.
		responseText.append("\n   ");
		responseText.append(message);
	}

}
