package com.melnevo.index.merge_request;

import com.melnevo.index.merge_request.voting.VotingRecord;

import java.util.Comparator;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A merge request with the newest vote on its source branch. */
public class ExtendedMergeRequest {

	/** The merge request. */
	@JsonProperty("mergeRequest")
	public final MergeRequest mergeRequest;

	/** The newest vote on the source branch (null if there is none). */
	@JsonProperty("votingRecord")
	public final @Nullable VotingRecord votingRecord;

	/** Constructor. */
	@JsonCreator
	public ExtendedMergeRequest(@JsonProperty("mergeRequest") MergeRequest mergeRequest,
			@JsonProperty("votingRecord") @Nullable VotingRecord votingRecord) {
		this.mergeRequest = mergeRequest;
		this.votingRecord = votingRecord;
	}

	/** Returns the comparator for sorting by the field, or null for an unknown field. */
	public static @Nullable Comparator<ExtendedMergeRequest> getComparatorForField(String field) {
		return switch (field) {
			case "id" -> Comparator.comparingLong(request -> request.mergeRequest.getId());
			case "title" -> Comparator.comparing(request -> request.mergeRequest.getTitle(),
					Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
			case "sourceBranch" -> Comparator.comparing(request -> request.mergeRequest.getSourceBranch(),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			case "targetBranch" -> Comparator.comparing(request -> request.mergeRequest.getTargetBranch(),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			case "status" -> Comparator.comparing(request -> request.mergeRequest.status);
			default -> null;
		};
	}
}
