package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The number of merge requests that pass a filter and which states occur among all of them. */
public class MergeRequestsSummary {

	/** The number of merge requests passing the filter. */
	@JsonProperty("total")
	public final int total;

	/** Whether any merge request is open. */
	@JsonProperty("hasOpen")
	public final boolean hasOpen;

	/** Whether any merge request is not open. */
	@JsonProperty("hasOther")
	public final boolean hasOther;

	/** Constructor. */
	@JsonCreator
	public MergeRequestsSummary(@JsonProperty("total") int total, @JsonProperty("hasOpen") boolean hasOpen,
			@JsonProperty("hasOther") boolean hasOther) {
		this.total = total;
		this.hasOpen = hasOpen;
		this.hasOther = hasOther;
	}
}
