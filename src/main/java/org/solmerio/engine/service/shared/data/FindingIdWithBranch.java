package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** The ID of a finding together with the branch the finding was found on. */
public class FindingIdWithBranch implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The ID of the finding. */
	@JsonProperty("findingId")
	private final String findingId;

	/** The branch of the finding; null for the default branch. */
	@JsonProperty("branchName")
	private String branchName;

	/** Constructor. */
	@JsonCreator
	public FindingIdWithBranch(@JsonProperty("findingId") String findingId,
			@JsonProperty("branchName") String branchName) {
		this.findingId = findingId;
		this.branchName = branchName;
	}

	/** @see #findingId */
	public String getFindingId() {
		return findingId;
	}

	/** @see #branchName */
	public String getBranchName() {
		return branchName;
	}

	/** @see #branchName */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
}
