/*
 * Serves the commits linked to one issue. The issueId path value is first resolved to a single
 * issue through the issue history and issue indexes; if nothing is found, the request fails with
 * 404. The resolved issue's own ID is then used to look up its commits in
 * RepositoryCommitIssueMappingIndex. An issue with no mapped commits gives an empty list.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.utils.IssueUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Get the repository commits that are related to the specified issue.
 */
@Path("api/projects/{project}/issues/{issueId}/commits")
public class RepositoryCommitsByIssueService extends ApiBase {

	/**
	 * Returns a list of commits belonging to the issue with the given issue id.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get issue commits", description = "Returns the list of commits associated with the issue specified after the slash.", responses = {
			@ApiResponse(responseCode = "404", description = "No issue with the given ID exists!"),
			@ApiResponse(responseCode = "409", description = "Multiple issues with the given ID exist!") }, tags = {
					"Issues" })
	public List<CommitDescriptor> getIssueCommits(
			@Parameter(description = "ID of the issue to retrieve the commits for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.") @PathParam("issueId") String issueId)
			throws StorageException {
		// Both indexes are needed together: IssueUtils resolves the given ID against the issue
		// history and the current issue data.
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueHistoryForId(issueHistoryIndex, issueIndex, issueId,
				false);
		// A missing issue becomes a JAX-RS NotFoundException, which the framework turns into an
		// HTTP 404 with this message.
		if (issue.isEmpty()) {
			throw new NotFoundException("Unknown issue with id '" + issueId + "'.");
		}

		RepositoryCommitIssueMappingIndex commitToIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);

		// The lookup uses the ID of the resolved issue rather than the raw path value, which may
		// lack the connector prefix. A null result from the index is turned into an empty list.
		return CollectionUtils.emptyIfNull(commitToIssueMappingIndex.getCommitsForIssue(issue.get().getId()));
	}

}
