package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Provides information about gained and lost findings for given commits.
 */
@Path("api/projects/{project}/finding-churn/list")
public class FindingChurnListService extends ApiBase {

	/**
	 * Returns a {@link FindingChurnList} for the given commit containing all gained / lost findings for the timestamp
	 * (and consequently also all finding gains and losses for this commit).
	 *
	 * @param unresolvedCommitDescriptor
	 *            {@link UnresolvedCommitDescriptor} of the commit to get the {@link FindingChurnList} for.
	 * @throws StorageException
	 *             if the churn could not be retrieved from the index
	 */
	@GET
	@Operation(
			summary = "Get finding churn list",
			description = "Provides the findings churn (i.e. the list of added and deleted findings) for a given commit.",
			tags = { "Findings" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_4)
	public FindingChurnList getFindingChurnList(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
							+ "since 1970) for which the data should be provided. This can optionally be prefixed by "
							+ "the name of the branch, followed by a colon.",
					required = true) @QueryParam("t") UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		FindingChurnListIndex index = openProjectIndex(FindingChurnListIndex.class, null);

		// The commit is resolved before lookup, so the returned churn always carries a concrete
		// commit.
		CommitDescriptor commit = resolve(unresolvedCommitDescriptor);
		// Null when the index has no entry for this commit.
		FindingChurnList churns = index.getEntry(commit);
		if (churns != null) {
			// Death commits are refreshed from the branch head, so findings gained at this commit
			// show whether they were removed later.
			HistoryAccessOption accessHead = HistoryAccessOption.readHead(commit.getBranchName());
			openProjectIndex(TrackedFindingsByIdIndex.class, accessHead).updateDeathCommits(churns.getAllFindings().values());

			return churns;
		} else {
			// A commit without an entry yields an empty churn list for that commit rather than a
			// not-found error.
			return new FindingChurnList(commit);
		}
	}
}
