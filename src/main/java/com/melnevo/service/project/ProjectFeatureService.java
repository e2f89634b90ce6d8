package com.melnevo.service.project;

import com.melnevo.index.configuration.ReviewAnalysisConfiguration;
import com.melnevo.index.merge_request.MergeRequestIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * API to check if certain features are enabled for a project.
 */
@Path("api/projects/{project}/feature")
public class ProjectFeatureService extends ApiBase {

	/**
	 * Returns true if review findings are enabled in the project
	 */
	@GET
	@Path("review-finding")
	@Operation(summary = "Availability of review findings",
			description = "Returns true if review findings are enabled in the project", tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isReviewFindingsEnabled() throws StorageException {
		// The answer comes from the review analysis settings stored in the project's meta index.
		return ReviewAnalysisConfiguration
				.isCodeReviewFindingSupportEnabled(openProjectIndex(MetaIndex.class, null));
	}

	/**
	 * Returns true if merge requests are configured in the project
	 */
	@GET
	@Path("merge-request")
	@Operation(summary = "Availability of merge requests",
			description = "Returns true if merge requests are configured for the project", tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isMergeRequestsEnabled() {
		// Merge requests count as enabled exactly when the project storage has a merge request
		// index; the configuration is not read.
		return getProjectStorageSystem().hasIndex(MergeRequestIndex.class);
	}

}
