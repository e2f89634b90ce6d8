package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The numbers of findings of the groups of a finding category within a findings summary. */
@ExportToTypeScript
public class FindingsSummaryCategoryInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The category name. */
	@JsonProperty("category")
	private final String category;

	/** The groups of the category. */
	@JsonProperty("groupInfos")
	private final List<FindingsSummaryGroupInfo> groupInfos;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryCategoryInfo(@JsonProperty("category") String category,
			@JsonProperty("groupInfos") List<FindingsSummaryGroupInfo> groupInfos) {
		this.category = category;
		this.groupInfos = new ArrayList<>(groupInfos);
	}

	/** @see #category */
	public String getCategory() {
		return category;
	}

	/** @see #groupInfos */
	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		return groupInfos;
	}

	/** Returns the number of findings of all groups. */
	@JsonIgnore
	public int getCount() {
		return groupInfos.stream().mapToInt(FindingsSummaryGroupInfo::getCount).sum();
	}
}
