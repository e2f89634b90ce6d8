/*
 * Serves the older finding-blacklist endpoints of a project by forwarding each call to the
 * tolerate and false-positive services, which it obtains per call from the injected
 * ResourceContext. Reads merge the results of both services into one array, with tolerated entries
 * first and false positives after them. Writes split a comma-separated id list and send one
 * request per id. Entries whose type is FALSE_POSITIVE go to the false-positive service, and every
 * other entry goes to the tolerate service. Removal first looks up the stored entry of each id, so
 * that the same type test can route the request.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Backwards compatibility layer for the finding blacklist API, delegating to the tolerate and false positive services.
 */
@Hidden
@LegacyApi
@Path("p/{project}/finding-blacklist")
public class LegacyFindingBlacklistService extends FindingsBlacklistServiceBase {

	/**
	 * Query parameter name that switches the list endpoint between full entries and bare finding
	 * ids.
	 */
	private static final String DETAIL_PARAMETER_NAME = "detail";

	/**
	 * Injected by the JAX-RS runtime and used to obtain injected instances of the tolerate and
	 * false-positive resources instead of constructing them.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get blacklisted findings",
			   description = "Returns all blacklisted findings for a given project.", tags = "Findings")
	public Response getAllBlacklistedFindings(
			@Parameter(description = "The parameter that determines if findings or only finding ids should be returned.")
			@QueryParam(DETAIL_PARAMETER_NAME)
			boolean includeFindings,
			
			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit) throws StorageException {
		FindingsTolerateService tolerateService =
				resourceContext.getResource(FindingsTolerateService.class);
		FindingsFalsePositiveService FPservice = resourceContext.getResource(FindingsFalsePositiveService.class);
		if (includeFindings) {
			// Both services are asked for the same commit, and the two null arguments are passed
			// through to each of them unchanged.
			List<FindingBlacklistInfo> tolerated = tolerateService.getToleratedFindings(null, null,
					commit);
			// Appends the false positives to the list returned by the tolerate service, so
			// tolerated entries come first. List.addAll does not remove duplicates, so an id held
			// by both services appears twice.
			tolerated.addAll(FPservice.getFalsePositiveFindings(null, null, commit));
			// The response entity is an array rather than a List.
			return Response.ok().entity(tolerated.toArray(new FindingBlacklistInfo[0])).build();
		} else {
			// The id-only branch follows the same order as the full branch: tolerated ids first,
			// then false-positive ids.
			List<String> toleratedFindingIds = tolerateService.getToleratedFindingIds(commit);
			toleratedFindingIds.addAll(FPservice.getFalsePositiveFindingIds(commit));
			return Response.ok(toleratedFindingIds.toArray(new String[0])).build();
		}
	}

	@GET
	@Path("{finding}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get blacklisted finding.",
			   description = "Returns a blacklisted finding with given identifier.", tags = "Findings")
	public FindingBlacklistInfo getFindingBlacklistInfo(
			@Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String id,
			
			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit) throws StorageException {
		// Uses the base-class lookup, which the removal path also calls to recover the type of
		// each entry.
		return getBlacklistedFindingInfo(id, commit);
	}

	@PUT
	@Path("{findingIds}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Add findings to blacklist.",
			   description = "Adds findings specified in the path parameter to finding blacklist.",
			   responses = @ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			   tags = "Findings")
	public Response addFindingsToBlacklist(
			@Parameter(description = "Ids of the findings the information is requested for.") @PathParam("findingIds") String ids,
			
			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) FindingBlacklistInfo entry)
			throws StorageException {
		// The split regex treats a comma and any whitespace around it as the separator, so "a1 ,
		// b2" yields ["a1", "b2"]. Whitespace at the very start or end of the string is kept, and
		// String.split drops trailing empty strings.
		String[] findingIds = StringUtils.stripPrefix(ids, "/").split("\\s*,\\s*");
		// Every id is sent as its own request, and all of them carry the same body entry.
		delegatePutRequestToMigratedServices(commit, findingIds, entry);
		return LegacyApiUtils.plainTextSuccess();
	}

	@DELETE
	@Path("{findingIds}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Remove findings from blacklist.",
			   description = "Removes findings specified in the path parameter from finding blacklist.",
			   responses = @ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			   tags = "Findings")
	public Response removeFindingsFromBlacklist(
			@Parameter(description = "Ids of the findings the information is requested for.") @PathParam("findingIds") String ids,
			
			@QueryParam("t")
			@Parameter(description = "The parameter used to set an explicit timestamp.")
			UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Parses the ids the same way as the PUT endpoint.
		String[] findingIds = StringUtils.stripPrefix(ids, "/").split("\\s*,\\s*");
		delegateDeleteRequestToMigratedServices(commit, findingIds);
		return LegacyApiUtils.plainTextSuccess();
	}

	/**
	 * Applies ADD once per id with the shared body, so the type of that single body decides which
	 * service receives every id.
	 */
	private void delegatePutRequestToMigratedServices(UnresolvedCommitDescriptor commit
			, String[] findingIds, FindingBlacklistInfo blacklistInfo) throws StorageException {
		for (String findingId : findingIds) {
			delegateRequestToMigratedServices(commit, findingId, EFindingBlacklistOperation.ADD, blacklistInfo);
		}
	}

	/**
	 * There is no request body here, so the current entry of each id is looked up and passed
	 * along, and its stored type routes the removal.
	 */
	private void delegateDeleteRequestToMigratedServices(UnresolvedCommitDescriptor commit
			, String[] findingIds)
			throws StorageException {
		for (String findingId : findingIds) {
			FindingBlacklistInfo info = getBlacklistedFindingInfo(findingId, commit);
			delegateRequestToMigratedServices(commit, findingId, EFindingBlacklistOperation.REMOVE, info);
		}
	}

	/**
	 * Builds a request body that holds one finding id and sends it, with the given operation and
	 * commit, to one of the two services chosen by the type of info.
	 */
	private void delegateRequestToMigratedServices(
			UnresolvedCommitDescriptor commit, String findingId, EFindingBlacklistOperation operation,
			FindingBlacklistInfo info) throws StorageException {

		FindingsTolerateService tolerateService =
				resourceContext.getResource(FindingsTolerateService.class);
		FindingsFalsePositiveService falsePositiveService = resourceContext.getResource(
				FindingsFalsePositiveService.class);
		FindingBlacklistInfo entry = FindingBlacklistInfo.ensureBlacklistTypeSet(info);
		// The singleton list means each service call handles exactly one finding.
		FindingBlacklistRequestBody requestBody = new FindingBlacklistRequestBody(entry,
				Collections.singletonList(findingId));
		// Any type other than FALSE_POSITIVE, including a null type, falls through to the tolerate
		// service.
		if (info.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
			falsePositiveService.markFindingsFalsePositive(commit, operation, requestBody);
		} else {
			tolerateService.markFindingsTolerated(commit, operation, requestBody);
		}
	}

}
