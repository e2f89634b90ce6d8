package com.melnevo.index.audit.analysis.xclones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A class of clones between a project and external code: its instances in the project (by uniform path) and in the
 * external code (by path on disk).
 */
@IndexValueClass
public class ExternalXCloneClass implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/** The id of the clone class. */
	@JsonProperty("id")
	private final String id;

	/** The length of the clones in units. */
	@JsonProperty("length")
	private final int length;

	/** The clones in the project. */
	@JsonProperty("projectClones")
	private final List<CloneInfo> projectClones;

	/** The clones in the external code. */
	@JsonProperty("externalClones")
	private final List<CloneInfo> externalClones;

	/** Constructor. */
	@JsonCreator
	public ExternalXCloneClass(@JsonProperty("id") String id, @JsonProperty("length") int length,
			@JsonProperty("projectClones") List<CloneInfo> projectClones,
			@JsonProperty("externalClones") List<CloneInfo> externalClones) {
		this.id = id;
		this.length = length;
		this.projectClones = new ArrayList<>(projectClones);
		this.externalClones = new ArrayList<>(externalClones);
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the length of the clones in units. */
	public int getLength() {
		return length;
	}

	/** Returns the clones in the project. */
	public List<CloneInfo> getProjectClones() {
		return projectClones;
	}

	/** Returns the clones in the external code. */
	public List<CloneInfo> getExternalClones() {
		return externalClones;
	}
}
