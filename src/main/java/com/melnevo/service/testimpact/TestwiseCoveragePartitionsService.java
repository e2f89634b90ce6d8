/*
 * Serves a GET endpoint that lists the partitions with testwise coverage in a project at a chosen
 * point in history. The history option starts from the "t" parameter, and an issue ID can replace
 * it with a read of a branch head. The coverage index is then opened with the final option, and
 * its partitions are returned.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.utils.IssueUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** API to query the types of partitions known for a project coverage */
@Path("api/projects/{project}/test-coverage/testwise/partitions")
public class TestwiseCoveragePartitionsService extends ApiBase {

	/**
	 * Returns a list of partitions for a project in the format returned by
	 * {@link CoverageUnitToMethodsMapIndex}.
	 */
	@GET
	@Operation(summary = "Get testwise coverage partitions", description = "Returns a list of partitions that have testwise coverage in the given project.", tags = {
			"Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getTestwiseCoveragePartitions(
			@Parameter(description = "ID of the issue to determine the time for which the data should be provided. "
					+ "If this is set, and the timestamp parameter is also defined, the HEAD of the given branch will "
					+ "be used. If the timestamp parameter is not defined, the HEAD of the issue's last commit will "
					+ "be used. This complies with the behavior of auto-selecting the branch of an issue.", schema = @Schema(type = "string")) @QueryParam(value = "issue-id") MelnevoIssue.MelnevoIssueId issueId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the "
					+ "name of the branch, followed by a colon.") @QueryParam(value = "t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// When no issue ID is given, this option derived from t is the one used for the index
		// read.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		if (issueId != null) {
			// A branch prefix in t takes precedence over the issue's own commits. Its timestamp
			// part is then ignored and the head of that branch is read, so t "main:1000" together
			// with an issue reads the head of main.
			if (commit != null && commit.getBranchName().isPresent()) {
				historyAccessOption = HistoryAccessOption.readHead(commit.getBranchName().get());
			} else {
				// Otherwise the branch of the issue's last commit is used. If no commits are
				// found, or the last commit has no branch name, the option from t stays in place.
				Optional<FirstLastCommit> firstAndLastCommit = IssueUtils.determineFirstAndLastCommitForIssue(serviceInfo, issueId);
				if (firstAndLastCommit.isPresent() &&
						firstAndLastCommit.get().lastCommit.getBranchName() != null) {
					historyAccessOption = HistoryAccessOption.readHead(firstAndLastCommit.get().lastCommit.getBranchName());
				}
			}
		}

		// The index is opened at whichever history point the steps above settled on.
		CoverageUnitToMethodsMapIndex coverageIndex = this
				.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		return coverageIndex.getPartitions();
	}

}
