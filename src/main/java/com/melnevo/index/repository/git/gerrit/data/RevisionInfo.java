package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A patch set of a Gerrit change, as Gerrit's REST API describes it. */
public class RevisionInfo {

	/** The number of the patch set. */
	@JsonProperty("_number")
	private int number;

	/** The ref of the patch set (refs/changes/...). */
	@JsonProperty("ref")
	private String ref;

	/** @see #number */
	public int getNumber() {
		return number;
	}

	/** @see #ref */
	public String getRef() {
		return ref;
	}
}
