package com.melnevo.service.merge_request;

import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

/**
 * Backwards compatible service using an older, legacy API definition. Delegates to
 * {@link MergeRequestFindingChurnService#getMergeRequestFindingChurnBadge(UnresolvedCommitDescriptor, UnresolvedCommitDescriptor, String)}.
 */
@Path("p/{project}/finding-merge-request-badge.svg")
public class LegacyMergeRequestFindingChurnBadgeService extends DirectedCommitDeltaServiceBase {

	/**
	 * Injected so the delegate below is obtained through the JAX-RS runtime with its own injected
	 * fields set; creating it with new would skip that injection.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted
	 * findings). Findings in modified code will only be reported if the modification happened since the last common
	 * commit with the target branch.
	 */
	@GET
	@Badge
	@Operation(summary = "Get merge request finding churn badge", description = "Creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings). Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.", tags = {
			"Merge Requests", "Badge", "Findings" })
	@Produces("image/svg+xml")
	@RequiresNoLogin
	public Response getMergeRequestFindingChurnBadge(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey)
			throws StorageException {
		// This legacy path only forwards to the newer badge service, so both URLs produce the same
		// badge from one implementation.
		MergeRequestFindingChurnService mergeRequestFindingChurnService = resourceContext.getResource(MergeRequestFindingChurnService.class);
		// The delegate returns the raw SVG bytes. Wrapping them in a 200 response keeps the
		// image/svg+xml type declared on this method.
		return Response.ok(mergeRequestFindingChurnService.getMergeRequestFindingChurnBadge(unresolvedSourceCommit, unresolvedTargetCommit, cacheKey)).build();
	}

}
