/*
 * Provides an administrative endpoint that, for a given issue id, looks up the last commit linked
 * to that issue in the project's commit-to-issue mapping index. It then schedules an external job
 * that runs the issue-update post-analysis trigger at that commit. The job records the acting
 * user's name in its description. Callers need the global permission for administrative services.
 * The method returns no body, and a request for an issue with no linked commits is rejected as a
 * bad request.
 */
package org.solmerio.engine.service.admin;

import com.melnevo.index.issues.jira.JiraIssueUpdatePostAnalysisTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Service to debug pushing of badge data into Jira */
@Path("api/projects/{project}/debug/issue-badge-update")
public class DebugForceIssueBadgeUpdateService extends ApiBase {

	/**
	 * Pushes data about a specific issue into Jira.
	 * 
	 * @throws StorageException
	 *             If the issue commit mapping index cannot be read.
	 */
	@POST
	@Operation(summary = "Update issue badge", description = "This service allows to force pushing the latest information available for a specific issue into Jira. "
			+ "This should only be used for debugging.", tags = "Issues")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void forceJiraIssueUpdate(
			@Parameter(description = "The format is the connector ID of the originating issue tracker/requirements management tool "
					+ "(as specified in the connector settings in the project configuration), followed by the separator '|', followed by "
					+ "the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, "
					+ "an issue with the ID \"TS-123\" is imported using an issue tracker connector"
					+ " with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string") //
			, required = true) @QueryParam("issue-id") MelnevoIssue.MelnevoIssueId issueId) throws StorageException {

		// The mapping index is opened for the project named in the request path.
		RepositoryCommitIssueMappingIndex issueCommitMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		Optional<FirstLastCommit> firstAndLastCommitForIssue = issueCommitMappingIndex
				.getFirstAndLastCommitForIssue(issueId);
		// An issue with no linked commits gives an HTTP 400 and nothing is scheduled.
		if (firstAndLastCommitForIssue.isEmpty()) {
			throw new BadRequestException("No commits found for issue " + issueId + "!");
		}
		// The job carries the project's internal and primary public ids, the trigger class, the
		// issue's last commit and a description naming the issue and the user.
		JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				JiraIssueUpdatePostAnalysisTrigger.class, firstAndLastCommitForIssue.get().lastCommit,
				"Forced update of issue " + issueId + " by user " + getUser().getUsername());

		// The job is handed to the scheduler through the project's index layer, and the method
		// returns with no response body after this call.
		SchedulerCommunicator.scheduleExternalJob(serviceInfo.getIndexLayer(), rollbackJob);
	}
}
