package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A summary of findings: the numbers of findings per category and group. */
@ExportToTypeScript
public class FindingsSummaryInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The categories. */
	@JsonProperty("categoryInfos")
	private final List<FindingsSummaryCategoryInfo> categoryInfos;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryInfo(@JsonProperty("categoryInfos") List<FindingsSummaryCategoryInfo> categoryInfos) {
		this.categoryInfos = new ArrayList<>(categoryInfos);
	}

	/** @see #categoryInfos */
	public List<FindingsSummaryCategoryInfo> getCategoryInfos() {
		return categoryInfos;
	}
}
