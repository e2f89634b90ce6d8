package com.melnevo.index.merge_request;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A page of merge requests with their votes, and the summary of all merge requests passing the filter. */
public class ExtendedMergeRequestsInfo {

	/** The merge requests of the page. */
	@JsonProperty("extendedMergeRequest")
	public final List<ExtendedMergeRequest> extendedMergeRequests;

	/** The summary. */
	@JsonProperty("mergeRequestsSummary")
	public final MergeRequestsSummary mergeRequestsSummary;

	/** Constructor. */
	@JsonCreator
	public ExtendedMergeRequestsInfo(
			@JsonProperty("extendedMergeRequest") List<ExtendedMergeRequest> extendedMergeRequests,
			@JsonProperty("mergeRequestsSummary") MergeRequestsSummary mergeRequestsSummary) {
		this.extendedMergeRequests = extendedMergeRequests;
		this.mergeRequestsSummary = mergeRequestsSummary;
	}
}
