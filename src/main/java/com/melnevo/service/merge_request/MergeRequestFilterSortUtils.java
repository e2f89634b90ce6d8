/*
 * Builds the response for the merge request list by chaining static helpers. It first computes two
 * flags over the full input: whether any open request exists and whether any request of the other
 * status exists. It then narrows the list by status and by an optional regex, counts what remains,
 * and only then sorts and paginates. The summary's total therefore describes the filtered set
 * rather than the returned page. The regex test runs against a small list of searchable texts
 * built for each request.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.ExtendedMergeRequestsInfo;
import com.melnevo.index.merge_request.MergeRequestsSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class MergeRequestFilterSortUtils {

    /**
     * Generates an ExtendedMergeRequestsInfo object which contains a list of filtered merge request,
     * the total number of merge request and if open or "other"/closed merge request exist.
     * The order of the filters in this function should be reflected in the resulting total number of entries
     */
    static ExtendedMergeRequestsInfo sortedFilteredMergeRequests(MergeRequestOptions mergeRequestOptions, List<ExtendedMergeRequest> extendedMergeRequests) {
        // do not paginate the boolean flag
        boolean hasOpen = existMergeRequestStatus(extendedMergeRequests, EMergeRequestStatus.OPEN);
        // Both flags are taken before the status filter runs. After filtering to OPEN, no OTHER
        // entries would remain, and hasOther would always be false.
        boolean hasOther = existMergeRequestStatus(extendedMergeRequests, EMergeRequestStatus.OTHER);

        // Status is compared with ==, so a null status keeps only requests whose own status is
        // also null.
        extendedMergeRequests = filterMergeRequestByStatus(extendedMergeRequests, mergeRequestOptions.getStatus());
        extendedMergeRequests = filterMergeRequestByValue(extendedMergeRequests, mergeRequestOptions.getFilter());
        // The total is counted after both filters but before pagination. For example, 30 open
        // requests of which 12 match the filter give a total of 12, even when the page holds only
        // 10.
        int total = extendedMergeRequests.size();
        MergeRequestsSummary mergeRequestsSummary = new MergeRequestsSummary(total, hasOpen, hasOther);

        // The sort comparator is picked per requested field through
        // ExtendedMergeRequest::getComparatorForField.
        extendedMergeRequests = mergeRequestOptions.getSortAndPaginationOptions().
                sortAndPaginate(extendedMergeRequests, ExtendedMergeRequest::getComparatorForField);

        return new ExtendedMergeRequestsInfo(extendedMergeRequests, mergeRequestsSummary);
    }

    private static List<ExtendedMergeRequest> filterMergeRequestByStatus(List<ExtendedMergeRequest> extendedMergeRequests,
                                                                         EMergeRequestStatus status) {
        return CollectionUtils.filter(extendedMergeRequests, extendedMergeRequest ->
                extendedMergeRequest.mergeRequest.status == status);
    }

    private static List<ExtendedMergeRequest> filterMergeRequestByValue(List<ExtendedMergeRequest> extendedMergeRequests, Pattern regex) {
        // Without a pattern the input list is returned unchanged, so every request passes this
        // step.
        if (regex == null) {
            return extendedMergeRequests;
        } else {
            return CollectionUtils.filter(extendedMergeRequests, extendedMergeRequest ->
                    isIncluded(extendedMergeRequest, regex));
        }
    }

    private static boolean existMergeRequestStatus(List<ExtendedMergeRequest> extendedMergeRequests,
                                                   EMergeRequestStatus status) {
        return CollectionUtils.anyMatch(extendedMergeRequests, extendedMergeRequest ->
                extendedMergeRequest.mergeRequest.status == status);
    }

    private static boolean isIncluded(ExtendedMergeRequest extendedMergeRequest, Pattern pattern) {
        List<String> textsToMatch = getTextsToMatchRegex(extendedMergeRequest);
        for (String textToMatch : textsToMatch) {
            // find() matches anywhere inside the text, not the whole string. The pattern "fix"
            // therefore matches the title "Hotfix login". The first matching text ends the loop.
            boolean containsPattern = pattern.matcher(textToMatch).find();

            if (containsPattern) {
                return true;
            }
        }
        // A request is excluded only when none of its texts contain a match.
        return false;
    }

    /**
     * Searchable texts are the id in decimal form, the title, the source and target branches, and
     * the voting state if the request has a vote.
     */
    private static List<String> getTextsToMatchRegex(ExtendedMergeRequest extendedMergeRequest) {
        List<String> textsToMatch = new ArrayList<>();
        // The id is matched in its decimal string form, so a filter like "42" finds request 42 and
        // also 142.
        textsToMatch.add(String.valueOf(extendedMergeRequest.mergeRequest.getId()));
        textsToMatch.add(extendedMergeRequest.mergeRequest.getTitle());
        textsToMatch.add(extendedMergeRequest.mergeRequest.getSourceBranch());
        textsToMatch.add(extendedMergeRequest.mergeRequest.getTargetBranch());
        // Requests without a voting record simply have one fewer text to search.
        if (extendedMergeRequest.votingRecord != null) {
            textsToMatch.add(extendedMergeRequest.votingRecord.getState().toString());
        }
        return textsToMatch;
    }

}
