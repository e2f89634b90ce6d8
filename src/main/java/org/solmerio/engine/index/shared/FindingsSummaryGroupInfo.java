package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The number of findings of a finding group within a findings summary. */
@ExportToTypeScript
public class FindingsSummaryGroupInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The group name. */
	@JsonProperty("group")
	private final String group;

	/** The number of findings. */
	@JsonProperty("count")
	private final int count;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryGroupInfo(@JsonProperty("group") String group, @JsonProperty("count") int count) {
		this.group = group;
		this.count = count;
	}

	/** @see #group */
	public String getGroup() {
		return group;
	}

	/** @see #count */
	public int getCount() {
		return count;
	}
}
