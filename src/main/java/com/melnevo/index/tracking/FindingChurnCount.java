package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The numbers of findings added, in changed code and removed by a commit. */
@ExportToTypeScript
public class FindingChurnCount implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Number of added findings. */
	@JsonProperty("addedFindings")
	private final int addedFindings;

	/** Number of findings in changed code. */
	@JsonProperty("findingsInChangedCode")
	private final int findingsInChangedCode;

	/** Number of removed findings. */
	@JsonProperty("removedFindings")
	private final int removedFindings;

	/** Constructor. */
	@JsonCreator
	public FindingChurnCount(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("addedFindings") int addedFindings,
			@JsonProperty("findingsInChangedCode") int findingsInChangedCode,
			@JsonProperty("removedFindings") int removedFindings) {
		this.commit = commit;
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
	}

	/** Creates the count of the churn list. */
	public FindingChurnCount(FindingChurnList churnList) {
		this(churnList.getCommit(), churnList.getAddedFindings().size(), churnList.getFindingsInChangedCode().size(),
				churnList.getRemovedFindings().size());
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @see #addedFindings */
	public int getAddedFindings() {
		return addedFindings;
	}

	/** @see #findingsInChangedCode */
	public int getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** @see #removedFindings */
	public int getRemovedFindings() {
		return removedFindings;
	}

	/** Returns whether the commit added, changed or removed any finding. */
	public boolean hasFindingsChurn() {
		return addedFindings > 0 || findingsInChangedCode > 0 || removedFindings > 0;
	}
}
