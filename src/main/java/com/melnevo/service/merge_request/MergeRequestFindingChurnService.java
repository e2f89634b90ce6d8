/*
 * Serves the finding delta of a proposed merge in two forms: JSON data, and an SVG badge. Both
 * endpoints resolve the source and target descriptors and look up merge-base info, using the
 * optional cache key. They then pass both commits, a FindingsCalculationInfo built from the
 * inherited serviceInfo, and the merge-base info to MergeRequestFindingChurnCalculator. The JSON
 * endpoint applies the caller's filter settings and requires VIEW permission on the project. The
 * badge endpoint uses default filter settings, needs no login, and renders the resulting delta as
 * bytes through FindingBadgeCreator.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for the finding churn of merge requests.
 *
 * @see MergeRequestFindingChurnCalculator
 */
@Path("api/projects/{project}/merge-requests/finding-churn")
public class MergeRequestFindingChurnService extends DirectedCommitDeltaServiceBase {

	/**
	 * Returns a findings delta between a source and a target commit, i.e. the newly added and deleted findings and
	 * the unchanged findings in code modified by the merge.
	 */
	@GET
	@Operation(summary = "Get merge request finding churn", description = "Creates a findings delta (newly added or deleted findings and unchanged findings in modified code) for a given proposed merge. Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.", tags = {
			"Merge Requests", "Findings" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingDelta getMergeRequestFindingChurn(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey,
			@BeanParam BasicFindingsFilterSettings filterSettings) throws StorageException {
		// Both descriptors are resolved first, because the merge-base lookup and the calculator
		// work only on resolved CommitDescriptor values.
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);

		// The cache key is optional and may be null. It is handed to the inherited lookup
		// unchanged, so this method does not decide between a cached and a fresh merge base.
		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo(sourceCommit, targetCommit, cacheKey);
		// The calculation context wraps the inherited serviceInfo of the current request.
		FindingsCalculationInfo calculationContext = new FindingsCalculationInfo(serviceInfo);

		// The merge-base info lets the calculator tell changes made on the source side since the
		// common ancestor apart from the rest of the history.
		return MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit, filterSettings,
				calculationContext, mergeBaseInfo);
	}

	/**
	 * Creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted
	 * findings). Findings in modified code will only be reported if the modification happened since the last common
	 * commit with the target branch.
	 *
	 * @see FindingBadgeCreator
	 */
	@GET
	@Path("badge")
	@Badge
	@Operation(summary = "Get merge request finding churn badge", description = "Creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings). Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.", tags = {
			"Merge Requests", "Badge", "Findings" })
	@Produces("image/svg+xml")
	@RequiresNoLogin
	public byte[] getMergeRequestFindingChurnBadge(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey)
			throws StorageException {
		// The badge path repeats the same resolve-then-lookup steps as the JSON endpoint, without
		// any permission check.
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);
		FindingsCalculationInfo findingsCalculationContext = new FindingsCalculationInfo(serviceInfo);
		MergeBaseInfo mergeParentInfo = getMergeBaseInfo(sourceCommit, targetCommit, cacheKey);
		// A fresh BasicFindingsFilterSettings is used here, so the badge cannot be narrowed by
		// query parameters the way the JSON endpoint can.
		FindingDelta delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
				new BasicFindingsFilterSettings(), findingsCalculationContext, mergeParentInfo);
		// The badge is produced as a string and converted to bytes, which form the response body
		// declared as image/svg+xml.
		return StringUtils.stringToBytes(new FindingBadgeCreator(delta, true).createBadge());
	}

}
