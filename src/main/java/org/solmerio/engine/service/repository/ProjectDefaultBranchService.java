/*
 * Serves one read-only REST endpoint that returns the project's default branch name. The name is
 * read from the project's CommitDescriptorIndex, and responses are cached per analysis state and
 * request.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Service for getting the default branch name. */
@Path("api/projects/{project}/default-branch")
public class ProjectDefaultBranchService extends ApiBase {

	/** Gets the default branch name. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get the default branch name", description = "Get the default branch name", tags = { "Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public String getDefaultBranchNameGetRequest() throws StorageException {
		// The name comes from CommitDescriptorIndex, not from the repository status used by the
		// branch list endpoints.
		return openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}
}
