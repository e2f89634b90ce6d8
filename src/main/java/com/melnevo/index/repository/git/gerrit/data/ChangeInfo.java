package com.melnevo.index.repository.git.gerrit.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A Gerrit change, as Gerrit's REST API describes it. */
public class ChangeInfo {

	/** The number of the change. */
	@JsonProperty("_number")
	private long number;

	/** The project of the change. */
	@JsonProperty("project")
	private String project;

	/** The patch sets requested with the change, by commit id. */
	@JsonProperty("revisions")
	private Map<String, RevisionInfo> revisions = new LinkedHashMap<>();

	/** @see #number */
	public long getNumber() {
		return number;
	}

	/** @see #project */
	public String getProject() {
		return project;
	}

	/** @see #revisions */
	public Map<String, RevisionInfo> getRevisions() {
		return revisions;
	}
}
