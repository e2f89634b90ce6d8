/*
 * Read-only endpoints over a project's merge requests. Each returned request is paired with the
 * newest voting record for its source branch. list loads every request, wraps each one, and hands
 * the whole list to MergeRequestFilterSortUtils for filtering, counting, sorting and pagination.
 * get and getDelta parse the repository-qualified identifier from the path with
 * MergeRequestIdentifier.fromString and look up a single entry.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.ExtendedMergeRequestsInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service to track merge requests.
 */
@Path("api/projects/{project}/merge-requests")
public class MergeRequestService extends ApiBase {

    /**
     * @see MergeRequestIndex
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "List of merge requests, total number and existing status.")
    public ExtendedMergeRequestsInfo list(@BeanParam MergeRequestOptions mergeRequestOptions) throws StorageException {
        // Every merge request is loaded and wrapped before any filtering, so the cost grows with
        // the whole index, not with the page size.
        MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
        VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
        List<ExtendedMergeRequest> extendedMergeRequests = new ArrayList<>();
        for (MergeRequest mergeRequest : mergeRequestIndex.getAllMergeRequests()) {
            extendedMergeRequests.add(addVoteToMergeRequest(votingRecordIndex, mergeRequest));
        }

        // The options carry the status, the regex filter and the sort and page settings, all
        // applied in the utility.
        return MergeRequestFilterSortUtils.sortedFilteredMergeRequests(mergeRequestOptions, extendedMergeRequests);
    }

    /**
     * @see MergeRequestDeltaIndex
     */
    @GET
    @Path("{idWithRepository}/delta")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get a merge request analysis delta")
    public MergeRequestDeltaIndex.MergeRequestDelta getDelta(
            @PathParam("idWithRepository") String idWithRepositoryName) throws StorageException {
        MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(
                MergeRequestDeltaIndex.class, null);
        MergeRequestIdentifier identifier = MergeRequestIdentifier.fromString(idWithRepositoryName);
        // An absent delta yields a null entity, which JAX-RS sends as an empty 204 response rather
        // than a 404.
        return mergeRequestDeltaIndex.getDelta(identifier).orElse(null);
    }

    /**
     * @see MergeRequestIndex
     */
    @GET
    @Path("{idWithRepository}")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get a single merge request")
    public ExtendedMergeRequest get(@PathParam("idWithRepository") String idWithRepositoryName)
            throws StorageException {
        MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
        VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
        MergeRequestIdentifier identifier = MergeRequestIdentifier.fromString(idWithRepositoryName);
        // A missing request passes null into addVoteToMergeRequest, which returns null and so
        // again gives an empty response.
        return addVoteToMergeRequest(votingRecordIndex, mergeRequestIndex.getMergeRequest(identifier).orElse(null));
    }

    private ExtendedMergeRequest addVoteToMergeRequest(VotingRecordIndex votingRecordIndex, MergeRequest mergeRequest) throws StorageException {
        if (mergeRequest == null) {
            return null;
        } else {
            // The vote is looked up by source branch, not by request id. Two requests from the
            // same source branch therefore show the same newest record.
            return new ExtendedMergeRequest(mergeRequest, votingRecordIndex.getNewestRecordForBranch(mergeRequest.getSourceBranch()));
        }
    }
}
