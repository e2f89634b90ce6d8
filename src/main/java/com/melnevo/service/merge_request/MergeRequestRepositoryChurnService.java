/*
 * Lists repository log entries for a merge request's source-only ancestor commits. The source and
 * target descriptors are resolved, and merge-base info is fetched, optionally through a
 * precomputed cache key. The caller's log filter is set up with the project and global storage
 * systems and with privacy-related information for the current user. The ancestors of the source
 * from the merge-base info are then passed to RepositoryChurnServiceUtils to build the churn
 * result.
 */
package com.melnevo.service.merge_request;

import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.findings.RepositoryChurnService;
import com.melnevo.service.findings.RepositoryChurnServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Services for getting repository churn based on merge requests.
 */
@Path("api/projects/{project}/merge-requests/repository-churn")
public class MergeRequestRepositoryChurnService extends DirectedCommitDeltaServiceBase {

	/**
	 * @see RepositoryChurnService
	 */
	@GET
	@Operation(summary = "Get merge request repository churn", description = "Retrieves the merge request repository churn.", tags = "Merge Requests", responses = @ApiResponse(responseCode = "400", description = "Could not find a common ancestor commit for source commit and target commit. Maybe the analyzed history is too short?"))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public RepositoryChurnService.RepositoryChurn getMergeRequestRepositoryChurn(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey,
			@BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);
		// The filter is configured with storage access and user context before use, because the
		// churn utilities apply it when they select the log entries.
		repositoryLogFilter.setFilteringOptions(getProjectStorageSystem(), getGlobalStorageSystem());
		repositoryLogFilter.setPrivacyRelatedFilteringInfo(true, getGlobalStorageSystem(), getPermissions(), getUser());
		// The merge-base info is fetched inline, and only its source ancestors are used. The
		// target side does not add any log entries.
		return RepositoryChurnServiceUtils.getRepositoryLogEntriesForCommits(repositoryLogFilter,
				getMergeBaseInfo(sourceCommit, targetCommit, cacheKey).getAncestorsOfSource(),
				getProjectStorageSystem(), getGlobalStorageSystem());
	}

}
