/*
 * Serves the list of findings flagged as tolerated and the adding or removing of that flag for a
 * project, under the path api/projects/{project}/findings/tolerated. The GET method, the PUT
 * method and a plain Java helper for finding IDs each pass their inputs to a method inherited from
 * FindingsBlacklistServiceBase, always with EFindingBlacklistType.TOLERATION. The class holds no
 * state of its own, so the flag type is the only thing it adds to the base logic.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** Lists the findings flagged as tolerated and flags or unflags findings. */
@Path("api/projects/{project}/findings/tolerated")
public class FindingsTolerateService extends FindingsBlacklistServiceBase {

	/** Returns the findings flagged as tolerated at the commit, optionally only those flagged since a commit. */
	@GET
	@Operation(summary = "Get tolerated findings", description = "Returns the findings flagged as tolerated.", tags = "Findings")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<FindingBlacklistInfo> getToleratedFindings(
			@Parameter(description = MERGE_BASE_KEY_PARAMETER_DESCRIPTION) @QueryParam(MERGE_BASE_KEY_PARAMETER_NAME) String mergeBaseKey,
			@Parameter(description = FROM_PARAMETER_DESCRIPTION) @QueryParam(FROM_PARAMETER_NAME) UnresolvedCommitDescriptor from,
			@Parameter(description = TO_PARAMETER_DESCRIPTION) @QueryParam(TO_PARAMETER_NAME) UnresolvedCommitDescriptor to)
			throws StorageException {
		// A missing "to" query parameter arrives as null and is swapped for a descriptor with both
		// parts null, so the base method is never given a null "to". "from" is passed on as
		// received, and may be null.
		if (to == null) {
			to = new UnresolvedCommitDescriptor(null, null);
		}
		// The result is copied into a new ArrayList, so the caller gets its own mutable list apart
		// from the collection the base method returns.
		return new ArrayList<>(getBlacklistedFindings(mergeBaseKey, from, to, EFindingBlacklistType.TOLERATION));
	}

	/** Returns the IDs of the findings flagged as tolerated at the commit. */
	public List<String> getToleratedFindingIds(UnresolvedCommitDescriptor commit) throws StorageException {
		// Without an HTTP method annotation this is not its own endpoint and is meant for other
		// Java code. Unlike the GET method, a null commit is passed on unchanged.
		return new ArrayList<>(getBlacklistedFindingIds(commit, EFindingBlacklistType.TOLERATION));
	}

	/** Flags the findings as tolerated or removes the flag. */
	@PUT
	@Operation(summary = "Flag tolerated findings", description = "Adds or removes findings flagged as tolerated.", tags = "Findings", responses = @ApiResponse(responseCode = "400", description = UNKNOWN_BRANCH_ERROR_DESCRIPTION))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void markFindingsTolerated(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = OPERATION_PARAMETER_DESCRIPTION) @QueryParam(OPERATION_PARAMETER_NAME) EFindingBlacklistOperation operation,
			@RequestBody(required = true) FindingBlacklistRequestBody requestBody) throws StorageException {
		// The commit from query parameter "t", the operation and the request body are passed on
		// exactly as received. No default is put in for a missing commit here.
		performBlacklistingOperation(commit, operation, requestBody, EFindingBlacklistType.TOLERATION);
	}
}
