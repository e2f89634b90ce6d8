/*
 * Exposes one legacy GET that returns a tracked finding by id, forwarding to FindingsService
 * through LegacyApiUtils.apiCallWithResult. The include-diff-info flag decides which lookup the
 * lambda calls, and the handler from wrapNotFoundInBadRequest is passed along with it.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Legacy API for {@link FindingsService}
 */
@Hidden
@LegacyApi
@Path("p/{project}/findings-by-id/{id}")
public class LegacyFindingsService extends FindingsIntroductionRemovalServiceBase {

	/**
	 * Query parameter name. When it is true, the finding is loaded together with its diff
	 * information.
	 */
	private static final String DIFF_PARAMETER_NAME = "include-diff-info";

	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns finding with the given identifier
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TrackedFinding getFinding(@PathParam("id") String findingId,
			@QueryParam(DIFF_PARAMETER_NAME) boolean includeDiffInfo,

			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {

		// The service class and resourceContext are handed over with the lambda. The same id and
		// commit go to either lookup, so the flag only changes which method answers.
		return LegacyApiUtils.apiCallWithResult(
				FindingsService.class, resourceContext, service -> {
					if (includeDiffInfo) {
						return service.getFindingWithDiffInfo(findingId, commit);
					} else {
						return service.getFinding(findingId, commit);
					}
				}, LegacyApiUtils.wrapNotFoundInBadRequest());
	}

}
