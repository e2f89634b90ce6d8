package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;

/** What a snapshot for the instance comparison covers. */
public class InstanceComparisonSnapshotCreationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The user who requested the snapshot. */
	@JsonProperty("username")
	private final String username;

	/** The projects visible to the user. */
	@JsonProperty("projectIds")
	private final ArrayList<PublicProjectId> projectIds;

	/** Optional pattern of the project IDs to include. */
	@JsonProperty("projectInclusionPattern")
	private final String projectInclusionPattern;

	/** Optional pattern of the project IDs to exclude. */
	@JsonProperty("projectExclusionPattern")
	private final String projectExclusionPattern;

	/** Data after this timestamp is not part of the snapshot. */
	@JsonProperty("endTimestamp")
	private final long endTimestamp;

	/** Whether the snapshot holds details (e.g. every commit) instead of counts only. */
	@JsonProperty("detailedSnapshot")
	private final boolean detailedSnapshot;

	/** Constructor. */
	@JsonCreator
	public InstanceComparisonSnapshotCreationOptions(@JsonProperty("username") String username,
			@JsonProperty("projectIds") List<PublicProjectId> projectIds,
			@JsonProperty("projectInclusionPattern") String projectInclusionPattern,
			@JsonProperty("projectExclusionPattern") String projectExclusionPattern,
			@JsonProperty("endTimestamp") long endTimestamp,
			@JsonProperty("detailedSnapshot") boolean detailedSnapshot) {
		this.username = username;
		this.projectIds = new ArrayList<>(projectIds);
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
		this.endTimestamp = endTimestamp;
		this.detailedSnapshot = detailedSnapshot;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #projectIds */
	public List<PublicProjectId> getProjectIds() {
		return projectIds;
	}

	/** @see #projectInclusionPattern */
	public String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	/** @see #projectExclusionPattern */
	public String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	/** @see #endTimestamp */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	/** @see #detailedSnapshot */
	public boolean isDetailedSnapshot() {
		return detailedSnapshot;
	}
}
