package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The branches of a project as returned by API versions before 6.5: the
 * default branch, live and deleted branches and the branches the user viewed
 * recently.
 */
public class Legacy64BranchesInfo implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The name of the default branch. */
	@JsonProperty("defaultBranchName")
	private final String defaultBranchName;

	/** The live branches. */
	@JsonProperty("liveBranches")
	private final List<String> liveBranches;

	/** The deleted branches. */
	@JsonProperty("deletedBranches")
	private final List<String> deletedBranches;

	/** The branches recently viewed by the user. */
	@JsonProperty("recentBranches")
	private final List<String> recentBranches;

	/** Constructor. */
	@JsonCreator
	public Legacy64BranchesInfo(@JsonProperty("defaultBranchName") String defaultBranchName,
			@JsonProperty("liveBranches") List<String> liveBranches,
			@JsonProperty("deletedBranches") List<String> deletedBranches,
			@JsonProperty("recentBranches") List<String> recentBranches) {
		this.defaultBranchName = defaultBranchName;
		this.liveBranches = new ArrayList<>(liveBranches);
		this.deletedBranches = new ArrayList<>(deletedBranches);
		this.recentBranches = new ArrayList<>(recentBranches);
	}
}
